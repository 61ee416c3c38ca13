/*
 * Cell renderer bound to one fixed row and column of a table in the import dialog, using the
 * table's cell geometry when images it observes report progress.
 */
package com.melrinia.ui;

import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class TableCellImageRenderer extends DefaultTableCellRenderer
{
    public TableCellImageRenderer(ImportDialog importdialog, JTable jtable, int row, int column)
    {
        owner = importdialog;
        table = jtable;
        this.row = row;
        this.column = column;
    }

    // Repaints only the owning cell when an animated image changes
    public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height)
    {
        // Passing true includes the intercell spacing in the repainted area.
        Rectangle rectangle = table.getCellRect(row, column, true);
        table.repaint(rectangle);
        // Returning true keeps this observer registered, so it is called again on each later image
        // update.
        return true;
    }

    final ImportDialog owner;
    private final JTable table;
    private final int row;
    private final int column;
}
