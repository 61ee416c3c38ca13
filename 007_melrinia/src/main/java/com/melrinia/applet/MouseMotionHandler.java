package com.melrinia.applet;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Marks the row under the pointer as the model's selected row, which the cell renderer highlights;
 * RowClickAdapter clears it when the pointer leaves the table.
 */
class MouseMotionHandler implements MouseMotionListener {
    final BufferedTable table;

    MouseMotionHandler(BufferedTable table) {
        this.table = table;
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        table.getItemModel().setSelectedRow(table.rowAtPoint(e.getPoint()));
    }
}
