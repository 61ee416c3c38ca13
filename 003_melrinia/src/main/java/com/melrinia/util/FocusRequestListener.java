/*
 * Moves keyboard focus to the owner panel's editor whenever an action event fires, such as a
 * button press.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
