/*
 * Each time the listened component is shown, gives keyboard focus to the owning
 * KeySelectionPanel's chooseButton.
 */
package com.melrinia.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DialogFocusAdapter extends ComponentAdapter {

	DialogFocusAdapter(KeySelectionPanel panel) {
		owner = panel;
	}

	final KeySelectionPanel owner;

	public void componentShown(ComponentEvent e) {
		owner.chooseButton.requestFocus();
	}
}
