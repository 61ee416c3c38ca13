package com.melrinia.ui;

/**
 * Thread that reports the panel's outcome off the caller's thread (its "enable" change).
 */
class ShutdownThread extends Thread {
    final InitButtonPanel task;

    ShutdownThread(InitButtonPanel task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fireEnableChanged();
    }
}
