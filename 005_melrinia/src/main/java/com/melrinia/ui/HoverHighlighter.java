/*
 * Turns the owner's two labels black while the mouse is over it, and restores the menu foreground
 * on exit or release; a disabled owner is left unchanged.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverHighlighter extends MouseAdapter {
  final PrivateKeyData owner;

  HoverHighlighter(PrivateKeyData owner) {
    this.owner = owner;
  }

  public void mouseEntered(MouseEvent e) {
    if (owner.isEnabled()) {
      owner.keyLabel.setForeground(Color.BLACK);
      owner.valueLabel.setForeground(Color.BLACK);
    }
  }

  public void mouseExited(MouseEvent e) {
    resetColors();
  }

  /**
   * A release restores the colors even while the pointer is still inside.
   */
  public void mouseReleased(MouseEvent e) {
    resetColors();
  }

  private final void resetColors() {
    if (owner.isEnabled()) {
      owner.keyLabel.setForeground(LafBootstrap.getMenuForeground());
      owner.valueLabel.setForeground(LafBootstrap.getMenuForeground());
    }
  }
}
