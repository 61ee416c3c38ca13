package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Connect button and Enter in the password field: the entered login and password become the
 * dialog's result, and the dialog closes.
 */
class CredentialsSubmitListener implements ActionListener {
	CredentialsSubmitListener(LoginDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.result = new Credentials(owner.loginField.getText(), owner.passwordField.getPassword());
		owner.closeDialog();
	}

	final LoginDialog owner;
}
