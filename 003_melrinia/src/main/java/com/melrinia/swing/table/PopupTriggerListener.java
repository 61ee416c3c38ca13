/*
 * Shows the given popup menu at the mouse position when a press or release is the platform's popup
 * trigger and the menu's invoker is enabled.
 */
package com.melrinia.swing.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class PopupTriggerListener extends MouseAdapter {

    private JPopupMenu popupMenu;
    final DocumentTable owner;

    public PopupTriggerListener(DocumentTable owner, JPopupMenu popupMenu) {
        this.owner = owner;
        this.popupMenu = popupMenu;
    }

    /**
     * Both press and release are checked because platforms differ in which of the two reports the
     * popup trigger.
     */
    public void mousePressed(MouseEvent e) {
        // The popup menu's invoker must already be set, because its enabled state is read here.
        if (e.isPopupTrigger() && popupMenu.getInvoker().isEnabled()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() && popupMenu.getInvoker().isEnabled()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

}
