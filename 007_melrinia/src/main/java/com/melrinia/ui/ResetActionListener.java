package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetActionListener implements ActionListener{
  /**
   * Outer dialog reference
   */
  final DialogController dialog;

  /**
   * Constructor: outer dialog reference
   */
  ResetActionListener(DialogController dialogController) {
    dialog = dialogController;
  }

  /**
   * Process action event
   */
  public void actionPerformed(ActionEvent e) {
    // The filter is reset before update, so the dialog shows the cleared state.
    dialog.filter.reset(); 
    dialog.update(); 
  }
}
