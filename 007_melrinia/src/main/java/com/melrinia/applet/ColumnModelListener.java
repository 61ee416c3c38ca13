package com.melrinia.applet;

import com.melrinia.ui.RowTableModel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Copies the view's column widths into the model when a column is resized and marks the resize,
 * which HeaderMouseListener finishes when the mouse is released.
 */
class ColumnModelListener implements TableColumnModelListener {
    final BufferedTable table;

    ColumnModelListener(BufferedTable table) {
        this.table = table;
    }

    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
        RowTableModel model = table.getItemModel();
        TableColumnModel columns = table.getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            model.setColumnWidth(column.getModelIndex(), column.getWidth());
        }
        BufferedTable.setColumnsRestoringOf(table, true);
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }
}
