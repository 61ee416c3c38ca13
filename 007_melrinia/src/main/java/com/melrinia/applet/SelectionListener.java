package com.melrinia.applet;

import java.awt.event.ItemEvent;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Turns a completed selection change of a BufferedTable into an ItemEvent for the lead row.
 */
class SelectionListener implements ListSelectionListener {
    final BufferedTable table;
    final ListSelectionModel selectionModel;

    SelectionListener(BufferedTable table, ListSelectionModel selectionModel) {
        this.table = table;
        this.selectionModel = selectionModel;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events of a drag are skipped; only the final state is reported.
        if (!e.getValueIsAdjusting()) {
            int index = selectionModel.getLeadSelectionIndex();
            // The lead index can point past the last row after rows are removed.
            if (index >= table.getRowCount()) {
                return;
            }
            // In single-selection modes only a selection is reported; in multiple-interval mode a
            // deselection is reported as well.
            if (selectionModel.getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                    || table.isRowSelected(index)) {
                table.fireItemStateChanged(new ItemEvent(table, ItemEvent.ITEM_STATE_CHANGED,
                        table.getItemModel().getRow(index),
                        table.isRowSelected(index) ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            }
        }
    }
}
