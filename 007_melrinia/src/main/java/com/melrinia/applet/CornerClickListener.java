package com.melrinia.applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A left click on the scroll pane's corner opens (or closes) the table's column menu under the
 * header, right-aligned with the scroll pane.
 */
class CornerClickListener extends MouseAdapter {
    final BufferedTable table;
    final JScrollPane scrollPane;

    CornerClickListener(BufferedTable table, JScrollPane scrollPane) {
        this.table = table;
        this.scrollPane = scrollPane;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            BufferedTable.getColumnVisibilityOf(table).showPopup(scrollPane,
                    BufferedTable.getTableHeaderOf(table).getHeight());
        }
    }
}
