/*
 * Finishes a login attempt on the AuthThread's owner dialog: restores the cursor, then closes on
 * success, or else shows the error, clears and refocuses the PIN field, re-enables both buttons
 * and repacks.
 */
package com.melrinia.ui;

import java.awt.Cursor;

class LoginDone implements Runnable {
	final AuthThread owner;

	LoginDone(AuthThread owner) {
		this.owner = owner;
	}

	public void run() {
		owner.owner.setCursor(Cursor.getDefaultCursor());
		if (owner.owner.confirmed) {
			owner.owner.close();
		} else {
			owner.owner.messageLabel.setText(owner.owner.error.getLocalizedMessage());
			owner.owner.pinField.setText("");
			owner.owner.pinField.requestFocus();
			owner.owner.okButton.setEnabled(true);
			owner.owner.cancelButton.setEnabled(true);
			owner.owner.pack();
		}
	}
}
