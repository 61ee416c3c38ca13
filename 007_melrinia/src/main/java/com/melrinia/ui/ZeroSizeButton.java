package com.melrinia.ui;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * The preferred size of this button is always zero.
 */
class ZeroSizeButton extends JButton {

  /**
   * Held for callers that need to reach the owning object from the button; this class never reads
   * it.
   */
  final FlatScrollBarUI owner;

  ZeroSizeButton(FlatScrollBarUI owner) {
    this.owner = owner;
  }

  @Override
  public Dimension getPreferredSize() {
    // A new Dimension is returned on each call, so a caller that changes it cannot change later
    // results.
    return new Dimension(0, 0);
  }
}
