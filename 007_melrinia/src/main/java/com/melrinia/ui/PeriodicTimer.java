package com.melrinia.ui;

/**
 * Daemon thread at minimum priority, so it never keeps the JVM alive.
 */
public final class PeriodicTimer extends Thread {

    long createdAt;
    long interval = 0;

    ValueChangeListener callback;

    /**
     * Create a timer with a zero interval that is not started.
     * @param callback invoked by the timer
     */
    public PeriodicTimer(ValueChangeListener callback) {
        this(callback, 0L, false);
    }

    /**
     * Create and start a timer that repeatedly waits for the interval
     * and then calls the callback.
     * @param callback invoked by the timer
     * @param interval time to wait before each call, in milliseconds
     */
    public PeriodicTimer(ValueChangeListener callback, long interval) {
        this(callback, interval, true);
    }

    /**
     * Create a timer that repeatedly waits for the interval
     * and then calls the callback.
     * @param callback invoked by the timer
     * @param interval time to wait before each call, in milliseconds
     * @param start if true, the timer is started immediately
     */
    public PeriodicTimer(ValueChangeListener callback, long interval,
                         boolean start) {
        this.callback = callback;
        this.interval = interval;
        this.createdAt = System.currentTimeMillis();

        setName(getClass().toString());
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);

        if (start)
            start();
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void run() {

        boolean terminated = false;
        while (!terminated) {
            synchronized (this) {
                try {
                    // wait(0) waits until notified, so a zero-interval timer fires only on notify.
                    // A notify or a spurious wakeup also fires early. The interval is read again
                    // on every pass.
                    wait(interval);
                }
                catch (InterruptedException e) {
                    // After an interrupt the callback still runs once before the loop ends.
                    terminated = true;
                }
                // The callback runs on this thread while holding the timer's monitor.
                callback.onValueChanged(new IdentifiedEvent
                                        (this, interval));
            }
        }
    }
}
