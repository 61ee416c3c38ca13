/*
 * Each time the listened component is shown, gives keyboard focus to the owning SetPasswordPanel's
 * passwordField.
 */
package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class TableFocusAdapter extends ComponentAdapter {
	TableFocusAdapter(SetPasswordPanel panel) {
		owner = panel;
	}

	final SetPasswordPanel owner;

	public void componentShown(ComponentEvent e) {
		owner.passwordField.requestFocus();
	}
}
