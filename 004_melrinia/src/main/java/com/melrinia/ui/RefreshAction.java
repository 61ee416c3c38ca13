/*
 * Action listener that asks the KeySelectionPanel to choose a keystore again each time an action
 * event arrives.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshAction implements ActionListener {
  final KeySelectionPanel target;

  RefreshAction(KeySelectionPanel target) {
    this.target = target;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    target.chooseKeystore();
  }
}
