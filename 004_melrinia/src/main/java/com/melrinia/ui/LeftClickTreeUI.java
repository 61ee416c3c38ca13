package com.melrinia.ui;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Tree look in which only a left click opens or closes a node; the right click is left to the
 * context menu.
 */
class LeftClickTreeUI extends BasicTreeUI {

    @Override
    protected boolean isToggleEvent(MouseEvent event) {
        return SwingUtilities.isLeftMouseButton(event) && super.isToggleEvent(event);
    }
}
