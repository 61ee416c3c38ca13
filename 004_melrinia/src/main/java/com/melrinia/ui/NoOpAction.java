/*
 * An action that does nothing when fired; it only keeps a reference to its account tree.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpAction extends AbstractAction {
    
    final AccountTree owner;

    NoOpAction(AccountTree owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
