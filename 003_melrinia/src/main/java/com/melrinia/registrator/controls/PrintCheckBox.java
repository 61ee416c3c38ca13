/*
 * Checkbox that enables or disables the "ToPrinter" and "ToRTF" controls to match its own
 * selection on every click.
 */
package com.melrinia.registrator.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

public class PrintCheckBox extends BaseControl
{
	private JCheckBox checkBox = new JCheckBox();
	
    public void actionPerformed(ActionEvent e) {
        BaseControl printButton = (BaseControl)getOwner().getControl("ToPrinter");
        printButton.setButtonEnabled(getButton().isSelected());
        BaseControl rtfButton = (BaseControl)getOwner().getControl("ToRTF");
        rtfButton.setButtonEnabled(getButton().isSelected());
    }

	public void register() {
		// Selected before the listener is added, and setSelected fires no action event, so this
		// first selection leaves the two controls untouched.
		getButton().setSelected(true);
		checkBox.addActionListener(this);
	}

	public String[] getControlNames() {
		return new String[] {"ToPrinter", "ToRTF"};
	}

	public AbstractButton getButton() {
		return checkBox;
	}
}
