/*
 * Adds an MFO and account pair as a new row of the "PAccounts" table and clears the account field.
 * It then refreshes the owner's buttons and the remove button's enabled state.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.PAccountField;
import com.melrinia.registrator.primitives.PAccountTable;

import java.awt.event.ActionEvent;

public class PAddAccountButton extends AddAccountButton
{
	public String[] getControlNames() {
		return new String[] { "PMFO", "PAccounts", "PAccount"};
	}
	
	public void actionPerformed(ActionEvent ev) {
		PAccountTable accounts = (PAccountTable)getOwner().getControl("PAccounts");
		FormField mfoField = (FormField)getOwner().getControl("PMFO");
		PAccountField accountField = (PAccountField)getOwner().getControl("PAccount");

		String checkAccount = (String)RegistrationHelper.getInitProperty("haron."
                    + "check_account");
        // The checksum check runs only when the init property "haron.check_account" is exactly
        // "true", and it uses the MFO item's display text.
        if (checkAccount != null && "true".equals(checkAccount))
            accountField.validateChecksum((((LabeledItem)mfoField.getValue2()).getDisplayText()));

		// Row cells are the raw getValue2 objects, MFO first, then account.
		accounts.addRow(new Object[] { mfoField.getValue2(), accountField.getValue2() });
		accountField.setValue("");
		
		getOwner().updateButtons();

		PRemoveAccountsButton button = (PRemoveAccountsButton)getOwner().getControl("PRemoveAccountsButton");
		// The remove button is enabled only while the table reports itself valid.
		button.setButtonEnabled(accounts.isValid());
	}
}
