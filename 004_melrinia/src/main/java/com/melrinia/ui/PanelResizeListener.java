/*
 * Moves keyboard focus to the owner's password field each time the panel is shown.
 */
package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class PanelResizeListener extends ComponentAdapter {
	final SetPasswordPanel owner;
	PanelResizeListener(SetPasswordPanel owner) {
		super();
		this.owner = owner;
	}

	public void componentShown(ComponentEvent e) {
		owner.passwordField.requestFocus();
	}
}
