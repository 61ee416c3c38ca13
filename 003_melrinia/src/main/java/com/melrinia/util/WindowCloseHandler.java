/*
 * When the window is closed from its frame, the owning LoginDialog's result is set to null before
 * the dialog is closed.
 */
package com.melrinia.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter {
	WindowCloseHandler(LoginDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.result = null;
		owner.closeDialog();
	}
	
	final LoginDialog owner;
}
