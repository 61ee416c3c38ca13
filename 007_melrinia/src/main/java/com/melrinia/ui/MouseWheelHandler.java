package com.melrinia.ui;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Wheel listener that turns off wheel scrolling of the owner's scroll pane
 * while the modifiers equal 2 (Ctrl).
 */
class MouseWheelHandler implements MouseWheelListener {

    final DialogController owner;

    MouseWheelHandler(DialogController owner) {
        this.owner = owner;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        // A modifier value of 2 is the Ctrl mask; while it is held the pane does not scroll,
        // leaving the wheel event to other listeners.
        owner.scrollPane.setWheelScrollingEnabled(e.getModifiers() != 2);        
    }

}
