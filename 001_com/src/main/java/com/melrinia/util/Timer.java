/*
 * Runs a daemon thread at minimum priority that waits interval milliseconds on its own monitor and
 * then calls listener.timerFired. The single-argument constructor leaves it unstarted with an
 * interval of 0.
 */
package com.melrinia.util;

public final class Timer extends Thread
{
	long time;
	long interval = 0;
	TimerListener listener;

	public Timer(TimerListener aListener) 
	{
		this(aListener,0,false);
	}
	
        public Timer(TimerListener aListener, long nIntervalMillis) 
	{
    		this(aListener,nIntervalMillis,true);
    	}
	
	public Timer(TimerListener aListener,long nIntervalMillis,boolean bStart) 
	{
		listener = aListener;
		interval = nIntervalMillis;
		time = System.currentTimeMillis();
		this.setName(this.getClass().toString());
		this.setDaemon(true);
		this.setPriority(MIN_PRIORITY);
    		if (bStart) this.start();
	}

	public final long getInterval() 
	{
		return interval;
	}

	public final void setInterval(long nInterval) 
	{
		interval = nInterval;
	}

	public final void run() 
	{
		boolean inter=false;
		while (!inter)
		{
		synchronized(this)
		{
			try 
			{
    				// An interval of 0 makes wait block until a notify or an interrupt arrives.
    				wait(interval);
			} 
			catch(InterruptedException ex) 
			{
				// After an interrupt, the listener still fires once more before the loop ends.
				inter = true;
			}
   	   		listener.timerFired(new TimerEvent(this,interval));
    		}
		}
	}
}
