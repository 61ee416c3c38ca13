/*
 * Calls close on the given ClosableDialog each time an action event arrives, for example from a
 * button.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseDialogAction implements ActionListener {
   final ClosableDialog dialog;

   CloseDialogAction(ClosableDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      this.dialog.close();
   }
}
