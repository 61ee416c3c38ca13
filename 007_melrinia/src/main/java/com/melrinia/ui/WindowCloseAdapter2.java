package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter2 extends WindowAdapter {
    /**
     * Hands window closing to the owner's onClosing.
     */
    final CloseableFrame owner;

    WindowCloseAdapter2(CloseableFrame owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent evt) {
        this.owner.onClosing();
    }
}
