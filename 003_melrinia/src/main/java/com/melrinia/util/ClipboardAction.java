/*
 * Popup action bound to one text component: mode 0 copies its selection to the clipboard, and any
 * other mode pastes into it.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;

class ClipboardAction implements ActionListener {
    private JTextComponent component = null;
    private int mode = 0;
    final ClipboardPopup owner;

    ClipboardAction(ClipboardPopup owner, JTextComponent component_,
		    int mode_) {
	super();
	this.owner = owner;
	component = component_;
	mode = mode_;
    }
    public void actionPerformed(ActionEvent e_) {
	switch (mode) {
	case 0:
	    component.copy();
	    break;
	default:
	    component.paste();
	    // Reports the paste as a "paste" property change from false to true, so listeners on the
	    // component can react to pasted text.
	    component.firePropertyChange("paste", false, true);
	    break;
	}
    }
}
