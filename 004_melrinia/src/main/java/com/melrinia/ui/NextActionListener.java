package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Next button (and Enter in the last field of a card) of the registration wizard.
 */
class NextActionListener implements ActionListener {

    final RegisterDialog dialog;

    NextActionListener(RegisterDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.goNext();
    }
}
