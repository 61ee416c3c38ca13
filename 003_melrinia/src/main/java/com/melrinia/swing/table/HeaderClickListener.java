package com.melrinia.swing.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.melrinia.awtx.LabeledItem;

/**
 * Header click toggles sorting on the clicked model column and keeps the selected item selected
 * afterwards.
 */
final class HeaderClickListener extends MouseAdapter {

    final DocumentTable table;
    final ItemTableModel model;

    HeaderClickListener(DocumentTable list, ItemTableModel model) {
        this.table = list;
        this.model = model;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = table.getColumnModel();
        int index = columnModel.getColumnIndexAtX(e.getX());
        int modelIndex = table.convertColumnIndexToModel(index);
        // clicked in the header far to the right
        if (e.getClickCount() != 1 || modelIndex == -1) {
            return;
        }

        // remember selected item, because it should remain selected after sorting
        LabeledItem selected = null;
        int selectedRow = table.getSelectedRow();
        // Looked up before sorting because the row index is no longer valid once rows are
        // reordered.
        selected = model.getItem(selectedRow);

        // flush changes into table model
        if (table.isEditing()) {
            int column = table.getEditingColumn();
            TableColumn col = table.getColumnModel().getColumn(column);
            if (col != null) {
                table.getCellEditor().stopCellEditing();
            }
        }
        // actual sorting
        model.toggleSort(modelIndex);

        // restore the selection of the remembered item
        if (selected != null) {
            int row = model.indexOfItem(selected);
            table.getSelectionModel().setSelectionInterval(row, row);
        }
    }
}
