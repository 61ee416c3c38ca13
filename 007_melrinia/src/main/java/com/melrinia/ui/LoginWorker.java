/*
 * A background thread that logs in with the service's user name and the password field's contents.
 * It stores success in done or the exception in error on the handler, then always queues a
 * ResultUiUpdater on the Swing event thread.
 */
package com.melrinia.ui;

import javax.swing.SwingUtilities;

class LoginWorker extends Thread {
  LoginWorker(ActionHandler panel) {
    handler = panel;
  }

  @Override
  public void run() {
    try {
      String s = this.handler.service.getUserName();
      this.handler.service.login(s, this.handler.passwordField.getPassword());
      this.handler.done = true;
    } catch(Exception e) {
      e.printStackTrace();
      this.handler.error = e;
    }
    SwingUtilities.invokeLater(new ResultUiUpdater(this));
  }

  final ActionHandler handler;
}
