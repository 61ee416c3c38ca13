/*
 * Turns an action event into a synthetic mouse event sent to a LabeledToggle, carrying over the
 * action's time and modifiers.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

class MouseClickDispatcher implements ActionListener {
    final LabeledToggle theLabel;
    MouseClickDispatcher(final LabeledToggle lbl) {
        this.theLabel = lbl;
    }
    public void actionPerformed(final ActionEvent e) {
        // 500 is MouseEvent.MOUSE_CLICKED: a single click at (0,0) that is not a popup trigger.
        this.theLabel.dispatchEvent
                (new MouseEvent(this.theLabel, 500, e.getWhen(),
                                e.getModifiers(), 0, 0, 1, false));
    }
}
