/*
 * Swing action tied to an ActionHost owner whose actionPerformed does nothing, so events it
 * receives have no effect.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpAction extends AbstractAction {

    final ActionHost owner;

    NoOpAction(ActionHost owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
    }

}
