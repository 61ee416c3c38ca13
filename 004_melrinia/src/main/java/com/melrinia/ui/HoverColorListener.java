/*
 * Turns both labels of a check menu item black while the mouse is over it, and restores the
 * look-and-feel menu foreground when the mouse leaves or is released. Disabled items are left
 * untouched in both directions.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverColorListener extends MouseAdapter {

    final LabeledCheckMenuItem owner;

    HoverColorListener(LabeledCheckMenuItem owner1) {
        super();
        owner = owner1;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        if (owner.isEnabled()) {
            owner.mainLabel.setForeground(Color.BLACK);
            owner.prefixLabel.setForeground(Color.BLACK);
        }
    }

    /**
     * Shared by exit and release, so a click also ends the hover colour.
     */
    private final void resetLabelColors() {
        if (owner.isEnabled()) {
            owner.mainLabel.setForeground(AppLookAndFeel.getMenuForeground());
            owner.prefixLabel.setForeground(AppLookAndFeel.getMenuForeground());
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        resetLabelColors();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        resetLabelColors();
    }
}
