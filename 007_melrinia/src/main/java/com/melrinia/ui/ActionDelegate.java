/*
 * Swing action that closes the keystore PIN dialog it was built with whenever it fires.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ActionDelegate extends AbstractAction {
   final KeystorePinCodeDialog dialog;
   
   ActionDelegate(KeystorePinCodeDialog dialog) {
      this.dialog = dialog;
   }
   
   public void actionPerformed(ActionEvent evt) {
      dialog.close();
   }
}
