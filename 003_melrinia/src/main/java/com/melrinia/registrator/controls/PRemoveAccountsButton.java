/*
 * Inherits account removal but points it at the "PAccounts" table.
 */
package com.melrinia.registrator.controls;

public class PRemoveAccountsButton extends RemoveAccountsButton
{
	public String[] getControlNames() {
		return new String[] { "PAccounts" };
	}
}
