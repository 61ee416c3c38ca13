package com.melrinia.util;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Keeps the panel's style buttons in step with the caret: the update runs later on the event
 * thread, after the caret move is done.
 */
class CaretUpdater implements CaretListener {
    final RichTextPanel owner;

    CaretUpdater(RichTextPanel owner) {
        this.owner = owner;
    }

    @Override
    public void caretUpdate(CaretEvent e) {
        SwingUtilities.invokeLater(new StyleStateUpdater(this, e.getDot()));
    }
}
