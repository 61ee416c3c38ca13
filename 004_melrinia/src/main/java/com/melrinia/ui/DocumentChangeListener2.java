/*
 * Makes every insert, removal or attribute change in a watched document call updateState on the
 * owning ClosableDialog, so the dialog's state is refreshed after each edit.
 */
package com.melrinia.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener2 implements DocumentListener {
  final ClosableDialog owner;

  DocumentChangeListener2(ClosableDialog owner) {
    this.owner = owner;
  }

  public void removeUpdate(DocumentEvent e) {
    owner.updateState();
  }

  public void insertUpdate(DocumentEvent e) {
    owner.updateState();
  }

  public void changedUpdate(DocumentEvent e) {
    owner.updateState();
  }
}
