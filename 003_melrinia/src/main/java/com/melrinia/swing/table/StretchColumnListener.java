package com.melrinia.swing.table;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.table.TableColumn;

/**
 * Forces the specified column in the table to automatically stretch to fill table's parent width.
 */
class StretchColumnListener extends ComponentAdapter {

    /**
     * The stretched column is named by the "Table.strechingColumn" client property, spelled as the
     * key.
     */
    final DocumentTable table;

    StretchColumnListener(DocumentTable table) {
        this.table = table;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        final String STRETCH_COLUMN = "Table.strechingColumn";
        // widen the column so that the columns fill the parent width
        if (table.getTableHeader().getResizingColumn() == null) {
            String stretchingColumn = (String) table.getClientProperty(STRETCH_COLUMN);
            if (stretchingColumn != null) {
                int index = table.getColumnModel().getColumnIndex(stretchingColumn);
                TableColumn column = table.getColumnModel().getColumn(index);
                // The free space is added to the column's current width, e.g. parent 500, total
                // 420, column 100 gives 180.
                int width = table.getParent().getWidth() - table.getColumnModel().getTotalColumnWidth();
                width += column.getWidth();
                column.setPreferredWidth(width);
                table.doLayout();
            }
        }
    }
}
