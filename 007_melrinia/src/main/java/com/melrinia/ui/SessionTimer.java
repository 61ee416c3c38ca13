/*
 * Polls every ten seconds on its own thread, and once the session timeout has passed since the
 * applet's start time, queues the context's action listener on the Swing event thread.
 */
package com.melrinia.ui;

import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class SessionTimer extends Thread {

    final AppletLauncher applet;

    SessionTimer( AppletLauncher applet, String name )
    {
        super( name );
        this.applet = applet;
    }

    @Override
    public void run()
    {
        while( !isInterrupted() )
        {
            // timeout is configured in minutes; zero or less disables it
            int sessionTimeout = AppContext2.getInstance().getTimeout();
            // A timeout of 15 gives 15*60*1000 = 900000 ms; while elapsed time stays past it, the
            // listener is queued again on every pass.
            if( sessionTimeout > 0 && System.currentTimeMillis() - applet.startTime >= sessionTimeout*60*1000 )
            {
                ActionListener listener = AppContext2.getInstance().getActionListener();
                if( listener != null )
                    SwingUtilities.invokeLater( new ActionRunnable(this, listener) );
            }
            try
            {
                sleep( 10000 );
            }
            catch( InterruptedException e )
            {
                // Interruption during sleep ends the thread at once.
                return;
            }
        }
    }
}
