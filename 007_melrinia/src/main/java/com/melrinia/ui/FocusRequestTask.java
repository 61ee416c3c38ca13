package com.melrinia.ui;

import java.awt.Component;

/**
 * Requests focus for a component on the event dispatch thread.
 */
final class FocusRequestTask implements Runnable {
    final Component target;

    FocusRequestTask(Component target) {
        this.target = target;
    }

    public void run() {
        target.requestFocus();
    }
}
