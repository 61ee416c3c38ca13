/*
 * Paints a label that can draw a border behind its text before the usual label painting. When the
 * icon offset is on, the border starts right of the icon.
 */
package com.melrinia.ui;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

class IconOffsetLabelUI extends BasicLabelUI {
  final boolean offsetIcon;
  final IconLabel label;

  IconOffsetLabelUI(IconLabel label, boolean offsetIcon) {
    this.label = label;
    this.offsetIcon = offsetIcon;
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    if (offsetIcon) {
      Rectangle rect = new Rectangle(0, 0, c.getWidth(), c.getHeight());

      // Leave the icon area out of the painted border
      if (label.getIcon() != null) {
        // For example, a 16-pixel icon on a 100-pixel label gives a border from x=16 with width
        // 84.
        rect.x = label.getIcon().getIconWidth();
        rect.width -= rect.x;
      }

      BorderPainter.paintBorder(g, rect, true);
    }
    super.paint(g, c);
  }
}
