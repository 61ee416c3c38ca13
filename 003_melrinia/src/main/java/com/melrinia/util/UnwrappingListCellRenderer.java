/*
 * Renders list cells as DefaultListCellRenderer does, but shows each LabeledItem by its label.
 */
package com.melrinia.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class UnwrappingListCellRenderer extends DefaultListCellRenderer {

    final SelectableList owner;

    UnwrappingListCellRenderer(SelectableList owner) {
        this.owner = owner;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof com.melrinia.awtx.LabeledItem) {
            // Swapping the value before the super call lets the default renderer format the label
            // like any other value.
            value = ((com.melrinia.awtx.LabeledItem) value).getLabel();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
