package com.melrinia.applet;

import com.melrinia.ui.ActionInfo;
import com.melrinia.ui.RowTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.table.TableColumn;

/**
 * On mouse release over the header, commits a column drag by moving the column in the model and in
 * the table's column order, or finishes a resize. A managed table then sends its layout
 * (saveProperties).
 */
class HeaderMouseListener extends MouseAdapter {
    final BufferedTable table;

    HeaderMouseListener(BufferedTable table) {
        this.table = table;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        int dragged = BufferedTable.getSortedColumnIndexOf(table);
        // -1 means no drag is in progress.
        if (dragged != -1) {
            RowTableModel model = table.getItemModel();
            TableColumn column = table.getColumnModel().getColumn(dragged);
            String columnId = model.getPropertyName(column.getModelIndex());
            // The column's record is read before the column is removed, because the re-add needs it.
            ActionInfo data = (ActionInfo) BufferedTable.getColumnDataOf(table).get(columnId);
            model.removeColumn(columnId);
            model.addColumnAt(columnId, data.getTitle(), data.getTooltip(), data.getIcon(),
                    column.getWidth(), data.getKeyCode(), dragged);
            Vector order = BufferedTable.getColumnIdsOf(table);
            order.remove(columnId);
            // The view index becomes an index in the column order by placing the column after its
            // new left neighbour; index 0 stays 0.
            int position = dragged == 0 ? 0 : order.indexOf(model.getPropertyName(dragged - 1)) + 1;
            order.insertElementAt(columnId, position);
            if (BufferedTable.isManagedOf(table)) {
                table.saveProperties();
            }
            BufferedTable.setSortedColumnIndexOf(table, -1);
        } else if (BufferedTable.isColumnsRestoringOf(table)) {
            if (BufferedTable.isManagedOf(table)) {
                table.saveProperties();
            }
            BufferedTable.setColumnsRestoringOf(table, false);
        }
    }
}
