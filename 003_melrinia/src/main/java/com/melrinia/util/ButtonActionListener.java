/*
 * Routes action events from a sync dialog's controls to the SyncDialog that owns them: buttons end
 * the dialog, checkboxes set its close-on-complete flag.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;

class ButtonActionListener implements ActionListener {
    private SyncDialog owner = null;
    public ButtonActionListener(SyncDialog owner_) {
	owner = owner_;
    }
    public void actionPerformed(ActionEvent evt_) {
	Object src = evt_.getSource();
	if (src instanceof JButton) {
	    ((JButton)evt_.getSource()).setEnabled(false);
	    owner.finish();
	} else if (src instanceof JCheckBox){
	    JCheckBox chk = (JCheckBox)evt_.getSource();
	    owner.setCloseOnComplete(chk.isSelected());
	}
    }
}
