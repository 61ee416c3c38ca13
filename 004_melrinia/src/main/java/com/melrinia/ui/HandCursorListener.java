package com.melrinia.ui;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 * Button listener of link buttons: the mouse pointer becomes a hand over an enabled link.
 */
class HandCursorListener extends BasicButtonListener {

    HandCursorListener(AbstractButton b) {
        super(b);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        AbstractButton b = (AbstractButton) e.getSource();
        if (b.isEnabled()) {
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        ((AbstractButton) e.getSource()).setCursor(Cursor.getDefaultCursor());
    }
}
