package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class RowClickAdapter extends MouseAdapter {

    final BufferedTable owner;

    RowClickAdapter(BufferedTable owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a left double click fires; further clicks in the same burst fire again.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2) {
            int row = owner.rowAtPoint(e.getPoint());
            // A click below the last row gives -1 and is ignored.
            if (row == -1) {
                return;
            }
            ObservableItem item = owner.getItemModel().getItem(row);
            // The item key becomes the action command and must be a String.
            ActionEvent actionEvent = new ActionEvent(owner, 1001, (String) item.getKey());
            owner.fireActionPerformed(actionEvent);
        }
    }

    /**
     * Clears the hover row when the mouse leaves the table.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        ((DocumentTableModel) owner.getModel()).setHoverRow(-1);
    }
}
