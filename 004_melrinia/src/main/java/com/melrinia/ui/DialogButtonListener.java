/*
 * Turns a dialog button's action command into a numeric result on the MessageDialog and closes it:
 * YES gives 0, NO 1, CLOSE 2 and any other command -1.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogButtonListener implements ActionListener {
  final MessageDialog dialog;

  DialogButtonListener(MessageDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    switch (e.getActionCommand()) {
      case "YES":
        dialog.result = 0;
        break;

      case "NO":
        dialog.result = 1;
        break;

      case "CLOSE":
        dialog.result = 2;
        break;

      default:
        dialog.result = -1;
    }
    // The result is stored before closeDialog, so it is already set when the dialog closes.
    dialog.closeDialog();
  }
}
