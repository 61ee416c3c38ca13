/*
 * Runs tick repeatedly on its own thread, sleeping for period milliseconds between calls. start
 * only launches a thread while the task is stopped. stop only sets the flag, so the loop ends at
 * its next check after the current sleep.
 */
package com.melrinia.ui;

public abstract class PeriodicTask implements Runnable {

    protected volatile Thread thread;
    protected long period;
    protected volatile boolean stopped = true;

    protected abstract void tick();

    public PeriodicTask(int period) {
        this.period = period;
    }

    @Override
    public void run() {
        try {
            // Comparing against the current thread lets a restart supersede a thread that is still
            // sleeping; that thread exits on its next check.
            while (!stopped && thread == Thread.currentThread()) {
                tick();
                Thread.sleep(period);
            }
        } catch (InterruptedException e) {
            stopped = true;
            thread = null;
        }
    }

    public synchronized void start() {
        if (stopped) {
            thread = new Thread(this);
            thread.setName("LoadIndicator");
            stopped = false;
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread != null)
            stopped = true;
    }
}
