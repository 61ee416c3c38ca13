/*
 * Swing action that ignores its event and forwards each actionPerformed call to the owner's
 * perform method.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ActionDelegate extends AbstractAction {
  final ActionHost owner;

  ActionDelegate(ActionHost owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.perform();
  }
}
