/*
 * Removes the selected row from the "PCards" table on click. Unlike account removal, it leaves its
 * own enabled state and the owner's buttons unchanged.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.primitives.CardsTable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public class RemoveCardsButton extends BaseControl 
{
	private JButton button;
	
	public RemoveCardsButton()
	{
		button = new JButton();		
	}
	
	public String[] getControlNames() {
		return new String[] { "PCards" };
	}

	public void actionPerformed(ActionEvent e) 
	{
		CardsTable accounts = (CardsTable)getOwner().getControl("PCards");
		accounts.removeSelectedRow();
	}
	
	public AbstractButton getButton()
	{
		return button;
	}
}
