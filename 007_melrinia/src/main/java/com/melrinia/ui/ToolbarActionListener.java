/*
 * Forwards any action event from its source to the owning panel's startWorkers, ignoring the
 * event's details.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolbarActionListener implements ActionListener {

    final InitButtonPanel owner;

    ToolbarActionListener(InitButtonPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.startWorkers();
    }
}
