package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Back button of the registration wizard.
 */
class ActionForwarder implements ActionListener {

    final RegisterDialog dialog;

    ActionForwarder(RegisterDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.goBack();
    }
}
