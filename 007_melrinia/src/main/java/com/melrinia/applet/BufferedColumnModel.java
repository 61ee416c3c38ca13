package com.melrinia.applet;

import javax.swing.table.DefaultTableColumnModel;

/**
 * BufferedTable's column model. While the user drags a column, each move records the column's new
 * view index in the table; HeaderMouseListener commits the order when the mouse is released.
 */
class BufferedColumnModel extends DefaultTableColumnModel {
    final BufferedTable table;

    BufferedColumnModel(BufferedTable table) {
        this.table = table;
    }

    @Override
    public void moveColumn(int columnIndex, int newIndex) {
        super.moveColumn(columnIndex, newIndex);
        // Swing reports moves to the same index during a drag; they change nothing.
        if (columnIndex != newIndex) {
            BufferedTable.setSortedColumnIndexOf(table, newIndex);
        }
    }
}
