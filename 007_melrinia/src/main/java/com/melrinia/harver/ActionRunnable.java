package com.melrinia.harver;

import java.awt.event.ActionListener;

/**
 * Runs the timeout action on the Swing event thread with a null event.
 */
class ActionRunnable implements Runnable {

    final ActionListener listener;
    final IdleTimerThread timer;

    ActionRunnable(IdleTimerThread timer, ActionListener listener) {
        this.timer = timer;
        this.listener = listener;

    }

    public void run() {
        listener.actionPerformed(null);
    }
}
