package com.melrinia.support;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Shows a hand cursor while the mouse is over the button and restores the default cursor when it
 * leaves.
 */
public class HandCursorListener extends ComponentMouseListener {

    public HandCursorListener(AbstractButton component) {
        super(component);
    }

    public void mouseEntered(MouseEvent e) {
        // The base handling runs first, then the cursor is changed.
        super.mouseEntered(e);
        this.component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        this.component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
