/*
 * Reports a left-button double click through the DocumentTable's fireActionPerformed, using the
 * clicked row item's value as the action command.
 */
package com.melrinia.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import com.melrinia.awtx.LabeledItem;

/**
 * Converts a double-click mouse event over a table' row into the ActionEvent.
 */
class RowDoubleClickListener extends MouseAdapter {

    final DocumentTable table;

    RowDoubleClickListener(DocumentTable table) {
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Counts of two or more pass, so a triple click fires a second event.
        if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() < 2) {
            return;
        }

        int index = table.rowAtPoint(e.getPoint());
        if (index != -1) {
            // The view row from rowAtPoint goes to the model as is, and the item's value must be a
            // String or null because of the cast.
            LabeledItem item = table.getRecordModel().getItem(index);
            table.fireActionPerformed(new ActionEvent(table,
                                                      ActionEvent.ACTION_PERFORMED,
                                                      (String) item.getValue()));
        }
    }
}
