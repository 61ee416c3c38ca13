/*
 * Action listener that disposes the RegisterDialog it was given whenever any action event arrives.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitActionListener implements ActionListener {
	final RegisterDialog dialog;

	ExitActionListener(RegisterDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
