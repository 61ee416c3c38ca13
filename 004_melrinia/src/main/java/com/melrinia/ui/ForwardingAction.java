/*
 * Adapts ActionHost to ActionListener: each action event becomes a call to handler.fire(), and the
 * event itself is ignored.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingAction implements ActionListener {
  final ActionHost handler;

  ForwardingAction(ActionHost handler) {
    this.handler = handler;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    handler.fire();
  }
}
