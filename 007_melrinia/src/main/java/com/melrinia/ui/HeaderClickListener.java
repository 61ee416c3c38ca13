/*
 * Listens for mouse releases and, on a left-button release only, asks the owning table's header
 * helper to resync its header with the given scroll pane, passing the header's current height.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

class HeaderClickListener extends MouseAdapter {
    final JScrollPane scrollPane;
    final BufferedTable owner;

    HeaderClickListener(BufferedTable owner, JScrollPane scrollPane) {
        this.owner = owner;
        this.scrollPane = scrollPane;
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (SwingUtilities.isLeftMouseButton(event)) {
            owner.headerHelper.syncHeader(scrollPane, owner.tableHeader.getHeight());
        }
    }
}
