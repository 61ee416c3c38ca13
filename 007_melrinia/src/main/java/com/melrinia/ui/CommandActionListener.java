/*
 * Action listener that trims the event's action command and runs it through
 * AppContext2.executeCommand. A null or blank command is ignored, and any exception is printed.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CommandActionListener implements ActionListener {
  final ReportPanel2 owner;

  CommandActionListener(ReportPanel2 owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    try {
      String cmd = e.getActionCommand();
      if ((cmd == null) || (cmd.trim().length() == 0)) {
        return;
      }

      AppContext2.executeCommand(cmd.trim());
    } catch (Exception cause) {
      cause.printStackTrace();
    }
  }
}
