package com.melrinia.applet;

import com.melrinia.ui.RowTableModel;
import com.melrinia.ui.TableCell;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.table.TableColumnModel;

/**
 * Sorts a sorted BufferedTable by the clicked header column. A plain click makes the column the
 * only sort key; with Ctrl or Meta held it is added to the existing keys. Excluded columns ignore
 * clicks. The selected row stays selected after the sort.
 */
final class HeaderSorter extends MouseAdapter {
    private final RowTableModel model;
    private final BufferedTable table;

    /**
     * Ids of the columns whose header clicks do not sort.
     */
    private Vector excluded;

    HeaderSorter(RowTableModel model, BufferedTable table) {
        this.model = model;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        TableColumnModel columnModel = table.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(event.getX());
        int modelColumn = table.convertColumnIndexToModel(viewColumn);
        // The point is not over any column
        if (modelColumn == -1) {
            return;
        }
        if (excluded != null && excluded.contains(model.getPropertyName(modelColumn))) {
            return;
        }
        if (event.getButton() == MouseEvent.BUTTON1) {
            TableCell selected = model.getRow(table.getSelectedRow());
            // The next direction is read before the keys are cleared, so it follows the column's
            // current state.
            int direction = model.getSortDirection(modelColumn);
            if (!event.isControlDown() && !event.isMetaDown()) {
                model.clearSort();
            }
            model.setSortDirection(modelColumn, direction);
            if (selected != null) {
                int index = model.indexOfRow(selected);
                table.getSelectionModel().setSelectionInterval(index, index);
            }
            table.getTableHeader().repaint();
        }
    }

    void addExcluded(String columnId) {
        if (excluded == null) {
            excluded = new Vector();
        }
        excluded.add(columnId);
    }

    void removeExcluded(String columnId) {
        if (excluded != null) {
            excluded.remove(columnId);
        }
    }

    void removeAllExcluded() {
        excluded = null;
    }
}
