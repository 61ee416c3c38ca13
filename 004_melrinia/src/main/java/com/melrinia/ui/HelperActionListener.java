/*
 * Closes the given ClosableDialog on any action event it receives.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HelperActionListener implements ActionListener {
  final ClosableDialog helper;

  HelperActionListener(ClosableDialog helper) {
    this.helper = helper;
  }

  // -- Core

  public void actionPerformed(ActionEvent e) {
    helper.close();
  }
}
