/*
 * Shows a popup menu directly below the component that invoked it when an action fires.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

class PopupMenuOpener implements ActionListener {
    final JPopupMenu menu;
    final EkitToolbar owner;

    PopupMenuOpener(EkitToolbar owner, JPopupMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Component c = menu.getInvoker();
        // A y of the invoker's height puts the menu's top at the invoker's bottom edge.
        menu.show(c, 0, c.getHeight());
    }
}
