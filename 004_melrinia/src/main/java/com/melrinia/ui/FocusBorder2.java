/*
 * Paints a 3-pixel frame around a component. The outer band is filled with the parent's
 * background, and a 9-slice focus image is drawn over it when the component owns focus. A
 * one-pixel inner rectangle is then drawn in blue, mid-grey or light grey for the focused, enabled
 * and disabled states. Insets are 4 on every side, covering the band plus the inner line.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class FocusBorder2 extends AbstractBorder implements UIResource {
  private static final int BORDER_SIZE = 3;
  /**
   * Loaded once when the class initialises; the source is cut into 5 by 5 slices of a 15 by 15
   * area and scaled into the 3-pixel band.
   */
  private static final Image FOCUS_IMAGE = SwingPainter.loadIcon("rc/border.png").getImage();

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
    Graphics2D g2 = (Graphics2D) g;
    super.paintBorder(c, g, x, y, w, h);

    // Without a parent, the band is filled with whatever colour the graphics already holds.
    if (c.getParent() != null) {
      g.setColor(c.getParent().getBackground());
    }

    g2.fillRect(0, 0, w, BORDER_SIZE);
    g2.fillRect(0, h - BORDER_SIZE, w, h);
    g2.fillRect(0, 0, BORDER_SIZE, h);
    g2.fillRect(w - BORDER_SIZE, 0, w, h);

    // Each drawImage maps one source slice to a destination region: corners stay 3 by 3, the top
    // and bottom edges stretch across w - 6 pixels and the side edges across h - 6.
    if (c.isFocusOwner()) {
      g.drawImage(FOCUS_IMAGE, 0, 0, BORDER_SIZE, BORDER_SIZE, 0, 0, 5, 5, null);
      g.drawImage(FOCUS_IMAGE, BORDER_SIZE, 0, w - BORDER_SIZE, BORDER_SIZE, 5, 0, 10, 5, null);
      g.drawImage(FOCUS_IMAGE, w - BORDER_SIZE, 0, w, BORDER_SIZE, 10, 0, 15, 5, null);
      g.drawImage(FOCUS_IMAGE, 0, BORDER_SIZE, BORDER_SIZE, h - BORDER_SIZE, 0, 5, 5, 10, null);
      g.drawImage(FOCUS_IMAGE, w - BORDER_SIZE, BORDER_SIZE, w, h - BORDER_SIZE, 10, 5, 15, 10, null);
      g.drawImage(FOCUS_IMAGE, 0, h - BORDER_SIZE, BORDER_SIZE, h, 0, 10, 5, 15, null);
      g.drawImage(FOCUS_IMAGE, BORDER_SIZE, h - BORDER_SIZE, w - BORDER_SIZE, h, 5, 10, 10, 15, null);
      g.drawImage(FOCUS_IMAGE, w - BORDER_SIZE, h - BORDER_SIZE, w, h, 10, 10, 15, 15, null);
      // inner border
      g.setColor(new Color(103, 176, 214));
    } else {
      if (c.isEnabled()) {
        g.setColor(new Color(183, 183, 183));
      } else {
        g.setColor(Color.LIGHT_GRAY);
      }
    }
    // For w = 100 and h = 30, the rectangle starts at (3, 3) and spans 93 by 23, so its edges fall
    // on x 3 and 96 and y 3 and 26, just inside the 4-pixel insets.
    g2.drawRect(BORDER_SIZE, BORDER_SIZE, w - 2 * BORDER_SIZE - 1, h - 2 * BORDER_SIZE - 1);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    // A new Insets object is returned on each call, so callers may change it.
    return new Insets(BORDER_SIZE + 1, BORDER_SIZE + 1, BORDER_SIZE + 1, BORDER_SIZE + 1);
  }

  /**
   * Fills the passed insets with the 4-pixel insets and returns them.
   */
  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.set(BORDER_SIZE + 1, BORDER_SIZE + 1, BORDER_SIZE + 1, BORDER_SIZE + 1);
    return insets;
  }
}
