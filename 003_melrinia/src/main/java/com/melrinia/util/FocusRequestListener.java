package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Gives the focus back to the panel's editor after a style button was pressed.
 */
class FocusRequestListener implements ActionListener {
    final RichTextPanel owner;

    FocusRequestListener(RichTextPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.editor.requestFocus();
    }
}
