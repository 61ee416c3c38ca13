package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts the password check of the owner dialog.
 */
class OkButtonListener implements ActionListener {
    final ActionHandler owner;

    OkButtonListener(ActionHandler owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.startVerification();
    }
}
