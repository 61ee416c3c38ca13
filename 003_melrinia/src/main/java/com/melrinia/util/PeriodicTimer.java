/*
 * Runs a low-priority daemon thread that calls a listener with a timestamped event each time its
 * interval passes. The two-argument constructor starts the thread; the one-argument constructor
 * neither starts it nor sets an interval.
 */
package com.melrinia.util;

/**
 * Generates marker events on regular intervals.
 */
public final class PeriodicTimer extends Thread
{
	public PeriodicTimer(TimerListener listener) {
		this(listener, 0, false);
	}
	
	public PeriodicTimer(TimerListener listener, long interval) {
		this(listener, interval, true);
	}
	
	public PeriodicTimer(TimerListener listener, 
			long interval, boolean doStart) 
	{
		super();
		
		this.listener = listener;
		this.interval = interval;
		this.startTime = System.currentTimeMillis();
		this.setName(getClass().toString());
		this.setDaemon(true);
		this.setPriority(Thread.MIN_PRIORITY);
		if (doStart) {
			start();
		}
	}
	
	public long getInterval() {
		return this.interval;
	}
	
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	@Override
	public void run() {
		boolean shutdown = false;
		
		while (!shutdown) {
			synchronized (this) {
				try	{
					// A notify on this timer ends the wait early, and an interval of 0 waits until
					// notified. An interrupt still fires one last event before the loop exits.
					wait(this.interval);
				} catch (InterruptedException ex) {
					shutdown = true;
				}
				this.listener.onTimerEvent(new TimestampedEvent(this, this.interval));
			}
		}
	}
	
	TimerListener listener;
	
	long interval = 0L;
	
	long startTime;
}
