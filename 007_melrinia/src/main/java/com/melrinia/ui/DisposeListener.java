/*
 * Closes a KeyPasswordDialog when an action fires, first setting its password field to null.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * @hidden
 */
class DisposeListener implements ActionListener {
  final KeyPasswordDialog dialog;
  
  DisposeListener(KeyPasswordDialog dialog) {
    this.dialog = dialog;
  }
  
	public void actionPerformed(ActionEvent event) {
    dialog.password = null;
		dialog.dispose();
	}
}
