/*
 * Button control that, on click, fetches the owner's "KeyName" control as a KeyAliasField and
 * opens a KeyNameChooserDialog on it; "KeyName" is the one control name it declares.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.primitives.KeyAliasField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public class KeyAliasButton extends BaseControl 
{
	private JButton button;
	
	public KeyAliasButton()
	{
		button = new JButton();		
	}

	public String[] getControlNames() {
		return new String[] { "KeyName" };
	}

	public AbstractButton getButton() {
		return button;
	}

	public void actionPerformed(ActionEvent e) 
	{
		KeyAliasField keyAliasField = (KeyAliasField)getOwner().getControl("KeyName");
		new KeyNameChooserDialog(keyAliasField);
	}
}
