/*
 * Shows the owning password dialog's localized help text in a question-style message box titled
 * with the help button's label whenever the button fires.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class HelpButtonListener implements ActionListener {
  final PasswordDialog2 dialog;

  HelpButtonListener(PasswordDialog2 dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    String message = dialog.bundle.getString("helpMessage");
    JOptionPane.showMessageDialog(dialog, message, dialog.bundle.getString("helpButton"), JOptionPane.QUESTION_MESSAGE);
  }
}
