package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes a change of the key store type to the key choice panel.
 */
class ActionDelegate2 implements ActionListener {

    final KeySelectionPanel panel;

    ActionDelegate2(KeySelectionPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        panel.onStorageChanged();
    }
}
