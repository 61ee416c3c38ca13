/*
 * Any ActionEvent it receives is only a trigger: actionPerformed calls closeDialog on the
 * SearchDialog passed to the constructor.
 */
package com.melrinia.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the owning dialog on any action.
 */
class ActionForwarder implements ActionListener {

    final SearchDialog owner;

    ActionForwarder(SearchDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.closeDialog();
    }
}
