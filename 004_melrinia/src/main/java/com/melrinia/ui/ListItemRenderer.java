/*
 * Renders list cells with the default label renderer, but first swaps a TableCell value for its
 * display value so the list shows that rather than the cell's toString text.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ListItemRenderer extends DefaultListCellRenderer {

	final SelectableList owner;
	
	ListItemRenderer(SelectableList owner1) {
		super();
		owner = owner1;
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	
		if (value instanceof TableCell) {
			value = ((TableCell)value).getDisplayValue();
		}

        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
