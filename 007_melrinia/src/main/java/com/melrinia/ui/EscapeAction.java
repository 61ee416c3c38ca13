package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * SearchDialog's Escape key: closes the dialog.
 */
class EscapeAction extends AbstractAction {
    final SearchDialog owner;

    EscapeAction(SearchDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.close();
    }
}
