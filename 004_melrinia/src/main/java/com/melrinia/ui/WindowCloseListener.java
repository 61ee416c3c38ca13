package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {

	final TokenSelectDialog owner;

    WindowCloseListener(TokenSelectDialog owner1) {
        super();
		owner = owner1;
    }

    /**
     * Routes the window's close button through the dialog's own close method.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        owner.close();
    }
}
