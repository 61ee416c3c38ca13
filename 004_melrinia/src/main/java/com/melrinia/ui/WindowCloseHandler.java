package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands the window-closing request to the target's onClose().
 */
class WindowCloseHandler extends WindowAdapter {
  final ActionHost target;

  WindowCloseHandler(ActionHost target) {
    this.target = target;
  }

  /**
   * Hands the window-closing request to the target's onClose().
   */
  public void windowClosing(WindowEvent e) {
    target.onClose();
  }
}
