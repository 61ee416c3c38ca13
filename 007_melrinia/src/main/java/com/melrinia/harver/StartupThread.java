package com.melrinia.harver;

import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ScriptModules;

import java.awt.AWTEvent;
import java.awt.Toolkit;

final class StartupThread extends Thread
{
	StartupThread(ThreadGroup group, Runnable target, String name,
			long stackSize)
	{
		super(group, target, name, stackSize);
	}

	public void run()
	{
		try
		{
			RecordSet rs = OfflineClient.getInitConfig();
			AppContext2 context = AppContext2.getInstance();
			// Resources are added after initResources has already registered the "init" set.
			rs.addRecord(new ParameterMap("resources", context.loadEntity(false)));
			ScriptModules.flush();

			// The timestamp is set before the idle timer starts, so the timeout counts from
			// launch.
			OfflineClient.lastActivityTime = System.currentTimeMillis();
			Toolkit.getDefaultToolkit().addAWTEventListener(
					OfflineClient.activityListener, AWTEvent.MOUSE_EVENT_MASK
							| AWTEvent.KEY_EVENT_MASK);
			OfflineClient.idleTimer.start();
			AppContext2.invokeCallback("pcbanking.start", null);
		}

		catch(Exception ex)
		{
			// Wraps checked exceptions so they can leave run().
			throw new RuntimeException(ex);
		}
	}
}
