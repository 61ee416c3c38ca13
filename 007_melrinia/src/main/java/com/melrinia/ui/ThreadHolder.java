/*
 * Holds a thread reference. Getting and clearing both lock the holder, so a reader sees a cleared
 * null.
 */
package com.melrinia.ui;

class ThreadHolder {
    private Thread thread;

    ThreadHolder(Thread thread) {
        this.thread = thread;
    }

    synchronized Thread getThread() {
        return thread;
    }

    synchronized void clearThread() {
        this.thread = null;
    }
}
