/*
 * Mouse handler for a table. A left double-click on a row fires an action on the table, using that
 * row's value as the command. Leaving the table clears the model's selected row.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class RowClickAdapter extends MouseAdapter {

    final BufferedTable owner;

    public RowClickAdapter(BufferedTable owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2) {
            int row = owner.rowAtPoint(e.getPoint());
            // rowAtPoint returns -1 when the click falls outside all rows, so no action is fired.
            if (row == -1) {
                return;
            }
            TableCell item = owner.getItemModel().getRow(row);
            // 1001 is ActionEvent.ACTION_PERFORMED. The row item's value must be a String, or this
            // cast fails.
            ActionEvent actionEvent = new ActionEvent(owner, 1001, (String) item.getValue());
            owner.fireActionPerformed(actionEvent);
        }
    }

    /**
     * Clears the highlighted row when the pointer leaves the table.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        ((RowTableModel) owner.getModel()).setSelectedRow(-1);
    }
}
