package com.melrinia.ui;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Selects the key with the entered password off the event thread, then on the event thread either
 * closes the dialog or shows the error and lets the user try again.
 */
class PasswordCheckThread extends Thread {
    final ActionHandler owner;

    PasswordCheckThread(ActionHandler owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            owner.keyInfo.selectKey(owner.keyInfo.getKeyAlias(), owner.passwordField.getPassword());
            owner.passwordAccepted = true;
        } catch (Exception e) {
            e.printStackTrace();
            owner.verifyError = e;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                owner.setCursor(Cursor.getDefaultCursor());
                if (owner.passwordAccepted) {
                    owner.closeDialog();
                } else {
                    owner.statusLabel.setText(owner.verifyError.getLocalizedMessage());
                    owner.passwordField.setText("");
                    owner.passwordField.requestFocus();
                    owner.cancelButton.setEnabled(true);
                    owner.updateOkButton();
                    owner.pack();
                }
            }
        });
    }
}
