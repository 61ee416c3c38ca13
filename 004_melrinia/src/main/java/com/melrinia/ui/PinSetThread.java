/*
 * When started, sets the dialog's PIN from its password field on its own thread, records success
 * or the exception on the dialog, then queues LoginResultUpdater on the Swing event thread.
 */
package com.melrinia.ui;

import javax.swing.SwingUtilities;

class PinSetThread extends Thread {
	final ClosableDialog dialog;

	PinSetThread(ClosableDialog dialog) {
		this.dialog = dialog;
	}

	public void run() {
		try {
			dialog.pinStore.setPin(String.valueOf(dialog.passwordField.getPassword()));
			dialog.success = true;
		} catch(Exception e) {
			e.printStackTrace();
			dialog.failure = e;
		}

		SwingUtilities.invokeLater(new LoginResultUpdater(this));
	}
}
