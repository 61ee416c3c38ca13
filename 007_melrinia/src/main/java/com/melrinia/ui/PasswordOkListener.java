/*
 * Handles OK in a KeyPasswordDialog: an empty password field shows an error dialog and leaves the
 * dialog open; otherwise the entered characters are stored in the dialog's password field and the
 * dialog is disposed.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

class PasswordOkListener implements ActionListener {

	final JPasswordField passwordField;
	final KeyPasswordDialog dialog;


	PasswordOkListener(KeyPasswordDialog dialog, JPasswordField passwordField) {
		this.dialog = dialog;
		this.passwordField = passwordField;
	}

	public void actionPerformed(ActionEvent e) {
		if (passwordField.getPassword().length == 0) {
			JOptionPane.showMessageDialog(dialog,
							"\u041f\u0430\u0440\u043e\u043b\u044c \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d",
							"\u041e\u0448\u0438\u0431\u043a\u0430",
							JOptionPane.ERROR_MESSAGE);
		} else {
			dialog.password = String.valueOf(passwordField.getPassword());
			dialog.dispose();
		}
	}
}
