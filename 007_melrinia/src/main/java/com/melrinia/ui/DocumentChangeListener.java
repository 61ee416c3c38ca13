package com.melrinia.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Any text change, including attribute changes, updates the OK button.
 */
class DocumentChangeListener implements DocumentListener {
    final ActionHandler owner;

    DocumentChangeListener(ActionHandler in) {
        owner = in;
    }// DocumentChangeListener

    public void removeUpdate(DocumentEvent e) {
        owner.updateOkButton();
    }// removeUpdate

    public void insertUpdate(DocumentEvent e) {
        owner.updateOkButton();
    }// insertUpdate

    public void changedUpdate(DocumentEvent e) {
        owner.updateOkButton();
    }// changedUpdate
}
