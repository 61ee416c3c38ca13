/*
 * Checkbox that enables the "Host" and "Port" fields when ticked and disables them when cleared.
 * Both fields are emptied either way, and the owner's buttons are then refreshed. isChecked
 * reports the current state.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.primitives.TextField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

public class ProxyCheckBox extends BaseControl
{
	private JCheckBox checkBox = new JCheckBox();
	
	public ProxyCheckBox()
	{
		
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		TextField hostField = (TextField)getOwner().getControl("Host");
		hostField.getComponent().requestFocusInWindow();

		hostField.setEnabled(getButton().isSelected());
		// Cleared on every toggle, so ticking again never brings back an earlier host or port.
		hostField.setValue("");


		TextField portField = (TextField)getOwner().getControl("Port");
		portField.setEnabled(getButton().isSelected());
		portField.setValue("");

		getOwner().updateButtons();
	}

	public String[] getControlNames() 
	{
		return new String[] {"Host", "Port"};
	}
	
	public AbstractButton getButton() 
	{
		return checkBox;
	}
	
	public boolean isChecked()
	{
		return checkBox.isSelected();
	}
}
