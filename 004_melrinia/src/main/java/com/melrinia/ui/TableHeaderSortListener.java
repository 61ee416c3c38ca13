package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * A click on a column header sorts the table's rows by that column (again: the other way).
 */
class TableHeaderSortListener extends MouseAdapter {

    private final JTable table;
    private final SortableTableModel model;

    TableHeaderSortListener(JTable table, SortableTableModel model) {
        this.table = table;
        this.model = model;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int column = table.columnAtPoint(e.getPoint());
        if (column != -1) {
            model.toggleSort(table.convertColumnIndexToModel(column));
        }
    }
}
