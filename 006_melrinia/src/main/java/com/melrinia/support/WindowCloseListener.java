package com.melrinia.support;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Handles a window closing by clearing the owner's active window and notifying it.
 */
class WindowCloseListener extends WindowAdapter {

    final SmsAuthResources owner;

    WindowCloseListener(SmsAuthResources owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent event) {
        // The active window is cleared first, so onWindowClosed already sees none.
        owner.activeWindow = null;
        owner.onWindowClosed();
    }
}
