/*
 * Base Runnable that runs on one named thread: start clears the volatile idle flag and launches
 * the thread, and stop only sets idle again; subclasses supply run.
 */
package com.melrinia.awtx;

public abstract class IntervalTask implements Runnable {
    private Thread thread;

    protected long interval;

    protected volatile boolean idle = true;

    public IntervalTask(int interval) {
        this.thread = null;
        this.interval = interval;
    }

    public abstract void run();

    protected boolean isRunning() {
        return (thread != null && thread.isAlive());
    }

    public void start() {
        if (idle) {
            idle = false;
            // The thread is created only on the first start; later starts only clear idle and
            // reuse the existing thread object.
            if (thread == null) {
                thread = new Thread(this);
                thread.setName(getClass().getName());
                thread.start();
            }
        }
    }

    public void stop() {
        if (thread != null) {
            idle = true;
        }
    }

}
