/*
 * Passes each action event it receives to the pin code dialog by calling its startPinCheck method.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder2 implements ActionListener {
    final KeystorePinCodeDialog target;

    ActionForwarder2(KeystorePinCodeDialog dialog) {
        target = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        target.startPinCheck();
    }
}
