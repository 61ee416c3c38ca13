/*
 * Runs a daemon, lowest-priority thread that repeatedly waits period milliseconds and then passes
 * the listener an event carrying the period. It keeps going until the thread is interrupted.
 * Because period is read on each pass, setPeriod takes effect at the next wait.
 */
package com.melrinia.ui;

public final class PeriodicTimer extends Thread {

    long createdAt;
    long period = 0;
    ValueChangeListener listener;

    public PeriodicTimer(ValueChangeListener listener) {
        // With period 0 and no auto-start, start must be called explicitly, and wait(0) then
        // blocks until this thread object is notified or interrupted.
        this(listener, 0, false);
    }

    public PeriodicTimer(ValueChangeListener listener, long period) {
        this(listener, period, true);
    }

    public PeriodicTimer(ValueChangeListener listener, long period, boolean autoStart) {

        this.listener = listener;
        this.period = period;
        this.createdAt = System.currentTimeMillis();

        setName(getClass().toString());
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);

        if (autoStart)
            start();
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long value) {
        period = value;
    }

    @Override
    public void run() {
        boolean isInterrupted = false;
        while (!isInterrupted) {
            synchronized (this) {
                try {
                    wait(period);
                } catch (InterruptedException e) {
                    isInterrupted = true;
                }
                // This also runs after an interrupt, so one final event is delivered before the
                // loop exits.
                listener.onChanged(new ItemEvent2(this, period));
            }
        }

    }

};
