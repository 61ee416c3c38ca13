/*
 * Applies the outcome stored on a PinSetThread's dialog. The wait cursor is cleared either way. On
 * success it hands over to onSuccess; on failure it shows the error, clears and refocuses the
 * password field, re-enables submit and repacks.
 */
package com.melrinia.ui;

import java.awt.Cursor;

class LoginResultUpdater implements Runnable {
    final PinSetThread thread;

    LoginResultUpdater(PinSetThread thisref) {
        thread = thisref;
    }
    public void run() {
        thread.dialog.setCursor(Cursor.getDefaultCursor());
        if (thread.dialog.success) {
            thread.dialog.onSuccess();
        } else {
            thread.dialog.statusLabel.setText(thread.dialog.failure.getLocalizedMessage());
            thread.dialog.passwordField.setText("");
            thread.dialog.passwordField.requestFocus();
            thread.dialog.submitButton.setEnabled(true); //back to the normal state after the error status
            thread.dialog.pack();
        }
    }
}
