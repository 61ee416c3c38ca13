/*
 * On every action event, refreshes the owner's panel and then calls the owner's refreshState,
 * always in that order.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRefreshListener implements ActionListener
{
	final DialogController owner;

	ActionRefreshListener( final DialogController owner )
	{
		this.owner = owner;
	}

	public void actionPerformed( ActionEvent ev )
	{
		owner.panel.refresh();
		owner.refreshState();
	}
}
