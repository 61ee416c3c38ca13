/*
 * Forwards every action event, ignoring its contents, to the owning panel's keystore-text handler.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeystoreFieldListener implements ActionListener {
	final KeySelectionPanel owner;    
    KeystoreFieldListener(KeySelectionPanel owner) {
        super();
        this.owner=owner;
    }

    public void actionPerformed (ActionEvent e) { 
        owner.onKeystoreTextChanged();
    }
}
