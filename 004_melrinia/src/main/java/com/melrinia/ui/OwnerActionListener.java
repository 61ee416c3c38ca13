/*
 * Calls the owning ActionTarget's onBack on any action event, without reading the event.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OwnerActionListener implements ActionListener {
  final ActionTarget owner;

  OwnerActionListener(ActionTarget owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.onBack();
  }
}
