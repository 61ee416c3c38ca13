/*
 * Turns an action event into a synthetic mouse click on the wrapped panel, so action sources can
 * trigger its click handling.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

class ClickAdapter implements ActionListener {
	final ButtonLabelPanel button;

	ClickAdapter(ButtonLabelPanel label) {
		this.button = label;
	}

	public void actionPerformed(ActionEvent e) {
		// Keeps the action's time and modifiers, at point 0,0 with a click count of one.
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, e.getWhen(), e.getModifiers(), 0, 0, 1, false));
	}

}
