/*
 * A JScrollPane whose setColumnHeaderView does nothing, so a JTable placed inside cannot install
 * its header row; the owning OperationsFrame is held in owner.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

class ScrollPaneNoHeader extends JScrollPane {
	final OperationsFrame owner;

	ScrollPaneNoHeader(OperationsFrame owner, Component component, int vsbPolicy, int hsbPolicy) {
		super(component, vsbPolicy, hsbPolicy);
		
		this.owner = owner;
	}
	
	public void setColumnHeaderView(Component view) {
		// column headers are ignored
	}
}
