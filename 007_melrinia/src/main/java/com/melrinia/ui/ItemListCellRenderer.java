/*
 * List cell renderer that shows ObservableItem values by their label and renders every other value
 * as the default renderer does.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ItemListCellRenderer extends DefaultListCellRenderer {

    final ItemListView owner;

    ItemListCellRenderer(ItemListView owner) {
        this.owner = owner;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof ObservableItem) {
            // Swapping the value before calling super keeps the default selection and focus
            // styling.
            value = ((ObservableItem) value).getLabel();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
