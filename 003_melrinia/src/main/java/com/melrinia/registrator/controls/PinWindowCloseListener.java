/*
 * Window listener that runs the owning PIN dialog's ensureSessionOpened when the user closes that
 * dialog's window.
 */
package com.melrinia.registrator.controls;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PinWindowCloseListener extends WindowAdapter {
    final ChangeTokenPIN pin;
    final ChangePinDialog owner;
    PinWindowCloseListener (ChangePinDialog owner, ChangeTokenPIN pin) {
        this.owner = owner;
        this.pin = pin;
    }

    public void windowClosing(WindowEvent winevent) {
        owner.ensureSessionOpened();
    }
}
