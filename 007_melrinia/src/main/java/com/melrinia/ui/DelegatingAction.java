/*
 * Swing action whose every firing calls closeDialog on its owner, ignoring the event details.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DelegatingAction extends AbstractAction {
  final ActionHandler owner;
 
  DelegatingAction(ActionHandler owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    owner.closeDialog();
  }
}
