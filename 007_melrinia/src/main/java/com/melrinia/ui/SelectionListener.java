/*
 * Reacts to a check item change in a column menu by asking the owner to toggle that column, or by
 * reselecting the item when it is the only enabled column left.
 */
package com.melrinia.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListener implements ItemListener
{
	final ColumnMenu owner;
	SelectionListener(ColumnMenu owner)
	{
		this.owner = owner;
	}
	public void itemStateChanged( ItemEvent event )
	{
		CheckItem source = ( CheckItem )event.getSource( );
		// the last visible column cannot be switched off
		if( owner.model.getColumnCount( ) == 1 && source.getColumn( ).isEnabled( ) ) {
			source.setSelected( true );
		}
		else {
			// The new state is the inverse of the column's isEnabled, not the check item's
			// selection.
			owner.scheduleColumnToggle( source.getColumn( ).getName( ), !source.getColumn( ).isEnabled( ) );
		}
	}	
	
}
