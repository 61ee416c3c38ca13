/*
 * Routes Swing action events and Enter key presses from the controls of a shared FocusOwner to
 * that owner's handlers. The listener is attached to the owner's text field, input field and
 * button, and picks a handler by comparing the event source with each of those fields.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ActionKeyListener extends KeyAdapter implements ActionListener {

    final FocusOwner owner;

    ActionKeyListener(FocusOwner owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if(source.equals(owner.textField))
            owner.commit();
        else if(source.equals(owner.button))
            owner.activate();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only Enter is handled: Enter in the input field calls confirm and Enter on the button
        // calls activate, and every other key is ignored.
        Object source = e.getSource();
        if(e.getKeyCode() == KeyEvent.VK_ENTER) {
            if(source.equals(owner.inputField))
                owner.confirm();
            else if(source.equals(owner.button))
                owner.activate();
        }
    }
}
