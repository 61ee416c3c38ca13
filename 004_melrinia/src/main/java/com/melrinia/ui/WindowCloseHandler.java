package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands the window-closing request to the target's close().
 */
class WindowCloseHandler extends WindowAdapter {
  final KeystorePinCodeDialog target;

  WindowCloseHandler(KeystorePinCodeDialog target) {
    this.target = target;
  }

  /**
   * Hands the window-closing request to the target's close().
   */
  public void windowClosing(WindowEvent e) {
    target.close();
  }
}
