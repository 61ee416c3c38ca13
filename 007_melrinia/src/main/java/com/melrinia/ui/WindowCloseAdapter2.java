/*
 * Window listener that reacts only to windowClosing. Every other window event keeps
 * WindowAdapter's empty handling.
 */
package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter2 extends WindowAdapter {
    /**
     * Hands window closing to the owner's closeDialog.
     */
    final ActionHandler owner;

    WindowCloseAdapter2(ActionHandler owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent evt) {
        this.owner.closeDialog();
    }
}
