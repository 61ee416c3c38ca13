package com.melrinia.ui;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * Button with zero preferred size, so a scroll bar using it shows no arrow buttons.
 */
class ZeroSizeButton extends JButton
{
  final FlatScrollBarUI owner;

  ZeroSizeButton(FlatScrollBarUI fbu)
  {
    super();
    this.owner = fbu;
  }

  public Dimension getPreferredSize()
  {
    return new Dimension(0, 0);
  }
}
