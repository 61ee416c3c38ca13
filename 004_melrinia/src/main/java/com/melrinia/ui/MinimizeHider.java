/*
 * Window listener that hides the ClientTickerDialog whenever it is minimized, instead of leaving
 * it iconified.
 */
package com.melrinia.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Делает окно скрытым при сворачивании.
 */
class MinimizeHider extends WindowAdapter {
  final ClientTickerDialog window;

  MinimizeHider(ClientTickerDialog window) {
    this.window = window;
  }

  public void windowIconified(WindowEvent e) {
    window.setVisible(false);
  }
}
