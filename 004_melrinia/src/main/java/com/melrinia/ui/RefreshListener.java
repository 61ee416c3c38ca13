/*
 * Action listener that calls clearPassword on its KeySelectionPanel owner for every action event.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshListener implements ActionListener
{
	final KeySelectionPanel owner;

	RefreshListener(KeySelectionPanel o){
		owner = o;
	}

	public void actionPerformed(ActionEvent e){
		owner.clearPassword();
	}
}
