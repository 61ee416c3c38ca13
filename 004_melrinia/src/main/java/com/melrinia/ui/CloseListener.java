/*
 * Action listener that calls close on its ActionHost owner for every action event it receives.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener
{
	final ActionHost owner;

	CloseListener( ActionHost owner)
	{
		this.owner = owner;
	}

	public void actionPerformed( ActionEvent event )
	{
		owner.close();
	}
}
