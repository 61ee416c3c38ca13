package com.melrinia.ui;

/**
 * This task authenticates with the given parameters and
 * switches the dialog to the password panes on success
 */
class LoginLoadTask extends Thread {

	final String user;
	final String password;
	final String server;
	final String database;
	final LoginDialog dialog;

	LoginLoadTask(LoginDialog dialog, String user, String password, String server, String database) {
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
		dialog.session = dialog.authenticate(user, password, server, database);
		// On failure the login button is disabled, and the busy state set above is not cleared
		// here.
		if(dialog.session == null) {
			// Authentication failed
			dialog.loginButton.setEnabled(false);
			return;
		}
		dialog.passwordPanel.setSession(dialog.session);
		// The card name must match the one the dialog registered.
		dialog.cardLayout.show(dialog.cardPanel, "PassPanes");
	}
}
