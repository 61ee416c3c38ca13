/*
 * Opens the change-password dialog when the tray menu item is clicked.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.ChangePasswordDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

class ChangePasswordListener implements ActionListener {
  ChangePasswordDialog passwordDialog;
  
  ClientTicker ticker;

	ChangePasswordListener(ClientTicker aClientTicker) {
		ticker = aClientTicker;
		// The dialog is built once with a fresh JFrame owner, so every click reuses this same
		// instance.
		passwordDialog = new ChangePasswordDialog(new JFrame());
	}

	@Override
  public void actionPerformed(ActionEvent aActionEvent) {
		passwordDialog.showDialog();
  }

}
