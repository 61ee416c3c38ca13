/*
 * Removes the selected row from the accounts table named by getControlNames()[0], so subclasses
 * point it at another table by overriding that method. The button stays enabled only while the
 * table is valid.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.primitives.AccountsTable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public class RemoveAccountsButton extends BaseControl
{
	private JButton button;
	
	public RemoveAccountsButton()
	{
		button = new JButton();		
	}
	
	public String[] getControlNames() {
		return new String[] { "Accounts" };
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		AccountsTable accounts = (AccountsTable)getOwner().getControl(getControlNames()[0]);
		if (accounts != null)
		{
			accounts.removeSelectedRow();
			setButtonEnabled(accounts.isValid());
		}

		getOwner().updateButtons();
	}
	
	public AbstractButton getButton()
	{
		return button;
	}
	
	public void register()
	{
		super.register();
		// Disabled first, so the button stays off when the table is missing.
		setButtonEnabled(false);
		AccountsTable accounts = (AccountsTable)getOwner().getControl(getControlNames()[0]);
		if (accounts != null)
		{
			setButtonEnabled(accounts.isValid());
		}
	}
}
