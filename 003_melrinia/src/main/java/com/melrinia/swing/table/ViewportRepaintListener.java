/*
 * Repaints the viewport on each change while the owning DocumentTable has no rows; once rows
 * exist, changes are left to normal painting.
 */
package com.melrinia.swing.table;

import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ViewportRepaintListener implements ChangeListener {

    final JViewport viewport;
    final DocumentTable owner;

    ViewportRepaintListener(DocumentTable owner, JViewport vp) {
        super();

        this.owner = owner;
        this.viewport = vp;
    }

    public void stateChanged(ChangeEvent event) {
        if (owner.getRowCount() > 0) {
            return;
        }

        viewport.repaint();
    }

}
