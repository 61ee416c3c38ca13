/*
 * Runnable that asks its stored component for focus when run, so a focus request can be handed to
 * anything that accepts a Runnable.
 */
package com.melrinia.ui;

import java.awt.Component;

final class FocusRunnable implements Runnable {

    final Component component;

    FocusRunnable(Component component) {
        this.component = component;
    }


    // Runnable Interface *****************************************************

    public void run() {
        component.requestFocus();
    }
}
