package com.melrinia.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Any text change, including attribute changes, triggers a full validation.
 */
class DocumentChangeListener implements DocumentListener {
    final FormValidator owner;

    DocumentChangeListener(FormValidator in) {
        owner = in;
    }// DocumentChangeListener

    public void removeUpdate(DocumentEvent e) {
        owner.validate();
    }// removeUpdate

    public void insertUpdate(DocumentEvent e) {
        owner.validate();
    }// insertUpdate

    public void changedUpdate(DocumentEvent e) {
        owner.validate();
    }// changedUpdate
}
