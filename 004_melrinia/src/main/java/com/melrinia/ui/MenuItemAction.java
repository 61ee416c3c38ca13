/*
 * Runs one clipboard command on a text component: copy for action 0, paste for any other value.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;

class MenuItemAction implements ActionListener {
    private JTextComponent target;
    private int action;
    final TextPopupMenu owner;

    MenuItemAction(TextPopupMenu owner, JTextComponent target, int action) {
        this.owner = owner;
        this.target = target;
        this.action = action;
    }

    public void actionPerformed(ActionEvent e) {
        // 0 copies, any other action pastes
        if (action == 0) {
            target.copy();
        }
        else {
            target.paste();
            // After a paste it sends a "paste" property change from false to true, so listeners
            // can react to the pasted text.
            target.firePropertyChange ("paste", false, true);
        }
    }
}
