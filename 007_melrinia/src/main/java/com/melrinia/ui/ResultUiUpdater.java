/*
 * Applies a DialogTask's result to its dialog: it restores the default cursor, then either calls
 * onSuccess or shows the error, clears and refocuses the input, and re-enables both buttons.
 */
package com.melrinia.ui;

import java.awt.Cursor;

class ResultUiUpdater implements Runnable {
	final DialogTask updater;

	ResultUiUpdater(DialogTask updater) {
		this.updater = updater;
	}

	public void run() {
		updater.dialog.setCursor(Cursor.getDefaultCursor());
		if (updater.dialog.succeeded) {
			updater.dialog.onSuccess();
		} else {
			updater.dialog.errorLabel.setText(updater.dialog.error
					.getLocalizedMessage());

			updater.dialog.inputField.setText("");
			updater.dialog.inputField.requestFocus();
			updater.dialog.okButton.setEnabled(true);
			updater.dialog.cancelButton.setEnabled(true);
			updater.dialog.pack();
		}
	}
}
