/*
 * Button action that disposes an ImportDialog; its label comes from ImportDialog.message with the
 * key closeButtonText.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

class CloseDialogAction extends AbstractAction {

   final ImportDialog dialog;

   public CloseDialogAction(ImportDialog dialog) {
      this.dialog = dialog;
      putValue(Action.NAME, ImportDialog.message("closeButtonText"));
   }

   public void actionPerformed(ActionEvent e) {
      dialog.dispose();
   }

}
