/*
 * Action listener that disposes its target dialog on every action event, whatever the event's
 * source or command.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloseListener implements ActionListener {
  final ActionTarget dialog;

  DialogCloseListener(ActionTarget dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    dialog.dispose();
  }
}
