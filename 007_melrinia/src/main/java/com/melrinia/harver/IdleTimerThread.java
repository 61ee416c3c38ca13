package com.melrinia.harver;

import com.melrinia.ui.AppContext2;

import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class IdleTimerThread extends Thread
{
	IdleTimerThread(String name)
	{
		super(name);
	}

	public void run()
	{
		while(!isInterrupted())
		{
			int idleMinutes = AppContext2.getInstance().getTimeout();
			// A timeout of zero or less turns the check off.
			if((idleMinutes > 0) && (System.currentTimeMillis() - OfflineClient.lastActivityTime >= (idleMinutes * 60 * 1000)))
			{
				ActionListener listener = AppContext2.getInstance().getActionListener();
				if(listener != null)
				{
					// The action repeats every 10 s while the user stays idle.
					SwingUtilities.invokeLater(new ActionRunnable(this, listener));
				}
			}

			try
			{
				Thread.sleep(10000);
			}
			catch(InterruptedException e)
			{
				// An interrupt during sleep ends the loop.
				break;
			}
		}
	}

}
