/*
 * Window listener that closes the owning search dialog when the user asks to close its window.
 */
package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter extends WindowAdapter {

    final SearchDialog owner;

    WindowCloseAdapter(SearchDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        owner.close();
    }
}
