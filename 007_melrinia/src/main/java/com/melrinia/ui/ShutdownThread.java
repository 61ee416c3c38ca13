package com.melrinia.ui;

/**
 * Thread that runs the panel's task; useful as a JVM shutdown hook.
 */
class ShutdownThread extends Thread {
    final InitButtonPanel task;

    ShutdownThread(InitButtonPanel task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.runTask();
    }
}
