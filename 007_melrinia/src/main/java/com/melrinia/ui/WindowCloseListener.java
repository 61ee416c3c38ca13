/*
 * When the window is closing, sets the dialog's credentials to null before closing it, so a closed
 * window leaves no credentials behind.
 */
package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {

    final LoginDialog owner;

    WindowCloseListener(LoginDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent windowEvent) {
        owner.credentials = null;

        owner.close();
    }
}
