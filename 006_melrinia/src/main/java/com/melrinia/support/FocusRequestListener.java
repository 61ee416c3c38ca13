package com.melrinia.support;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Requests focus for the owner's component whenever an action is fired.
 */
class FocusRequestListener implements ActionListener {
    final FocusOwner owner;
    
    FocusRequestListener(FocusOwner owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.component.requestFocus();
    }
}
