package com.melrinia.ui;

/**
 * This task registers the chosen key with the given parameters and
 * switches the dialog to the password panes on success
 */
class LoginLoadTask extends Thread {

	final String user;
	final String password;
	final String server;
	final String database;
	final ActionTarget dialog;

	LoginLoadTask(ActionTarget dialog, String user, String password, String server, String database) {
		this.dialog = dialog;
		this.user = user;
		this.password = password;
		this.server = server;
		this.database = database;
	}

	/**
	 * Runs off the event thread while touching Swing components of the dialog directly.
	 */
	public void run() {
		// Check user
		BundleLoader.setBusy(dialog.getContentPane(), true);
		dialog.userName = dialog.registerSigner(user, password, server, database);
		// On failure the back button is disabled, and the busy state set above is not cleared
		// here.
		if(dialog.userName == null) {
			// Registration failed
			dialog.backButton.setEnabled(false);
			return;
		}
		// The card name must match the one the dialog registered.
		dialog.cards.show(dialog.cardPanel, "PassPanes");
	}
}
