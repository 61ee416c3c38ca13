/*
 * Paints a 3-pixel error frame. The outer band is cleared to the parent's background, a 9-slice
 * image is stretched over it, and a red one-pixel inner rectangle is drawn, with insets of 4 on
 * each side. Unlike FocusBorder2, it draws the image whatever the focus or enabled state, and it
 * translates the graphics by x and y first.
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

public class WrongBorder extends AbstractBorder implements UIResource {
  private static final int BORDER_SIZE = 3;
  /**
   * Loaded once at class initialisation; the source is cut into 5 by 5 slices of a 15 by 15 area.
   */
  private static final Image WRONG_IMAGE = SwingPainter.loadIcon("rc/border_wrong.png").getImage();

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
    g.translate(x, y);
    Graphics2D g2 = (Graphics2D) g;
    super.paintBorder(c, g, x, y, w, h);

    if (c.getParent() != null) {
      g.setColor(c.getParent().getBackground());
    }

    g2.fillRect(0, 0, w, BORDER_SIZE);
    g2.fillRect(0, h-BORDER_SIZE, w, h);
    g2.fillRect(0, 0, BORDER_SIZE, h);
    g2.fillRect(w-BORDER_SIZE, 0, w, h);

    // For w = 100, the top-edge slice stretches from x 1 to 98 and the top-right corner from 98 to
    // 100, so adjacent slices meet without gaps.
    g.drawImage(WRONG_IMAGE, -BORDER_SIZE, 0, BORDER_SIZE, BORDER_SIZE, 0, 0, 5, 5, null);
    g.drawImage(WRONG_IMAGE, 1, 0, w+1-BORDER_SIZE, BORDER_SIZE, 5, 0, 10, 5, null);
    g.drawImage(WRONG_IMAGE, w+1-BORDER_SIZE, 0, w, BORDER_SIZE, 10, 0, 15, 5, null);
    g.drawImage(WRONG_IMAGE, -BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, h-BORDER_SIZE, 0, 5, 5, 10, null);
    g.drawImage(WRONG_IMAGE, w+1-BORDER_SIZE, BORDER_SIZE, w, h-BORDER_SIZE, 10, 5, 15, 10, null);
    g.drawImage(WRONG_IMAGE, 0, h-BORDER_SIZE-BORDER_SIZE, BORDER_SIZE, h, 0, 10, 5, 15, null);
    g.drawImage(WRONG_IMAGE, 1, h-BORDER_SIZE, w+1-BORDER_SIZE, h, 5, 10, 10, 15, null);
    g.drawImage(WRONG_IMAGE, w+1-BORDER_SIZE, h-BORDER_SIZE, w, h, 10, 10, 15, 15, null);

    // inner border
    g2.setColor(new Color(214, 103, 103, 255));
    // For w = 100 and h = 30, the rectangle starts at (2, 3) and spans 95 by 23, covering x 2 to
    // 97 and y 3 to 26.
    g2.drawRect(BORDER_SIZE-1, BORDER_SIZE, w-2*BORDER_SIZE+1, h-2*BORDER_SIZE-1);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(BORDER_SIZE+1, BORDER_SIZE+1, BORDER_SIZE+1, BORDER_SIZE+1);
  }

  /**
   * Fills the passed insets with the border size and returns them.
   */
  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    // Overwrites and returns the caller's Insets, so no new object is created per call.
    insets.left = insets.top = insets.right = insets.bottom = BORDER_SIZE+1;
    return insets;
  }
}
