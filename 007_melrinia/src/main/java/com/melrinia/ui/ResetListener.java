/*
 * Button handler that cancels the login dialog by clearing its credentials and then closing it.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;


class ResetListener implements ActionListener {

  final LoginDialog dlg;

  ResetListener(LoginDialog dialog) {
    this.dlg = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // Credentials are cleared before close, so code that runs after the dialog closes sees null.
    dlg.credentials = null;
    dlg.close();
  }
}
