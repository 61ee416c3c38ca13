/*
 * Border that marks a field with invalid input. It first covers a 3-pixel band at each edge with
 * the parent's background. It then draws edge and corner regions of one shared image, stretching
 * the middle pieces to fit the size, and finally draws a reddish rectangle inside. The reported
 * insets are a fixed 4 pixels on every side.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class WrongInputBorder
    extends AbstractBorder
    implements UIResource {
  private static final int BORDER_WIDTH = 3;
  /**
   * Loaded once when the class initializes and shared by every instance.
   */
  private static final Image ERROR_IMAGE =
      SwingPainter.loadIcon("rc/border_wrong.png").getImage();

  @Override
  public void paintBorder(Component component, Graphics g, int x, int y, int w,
                          int h) {
    // After this, drawing coordinates are relative to the border's origin.
    g.translate(x, y);

    Graphics2D g2 = (Graphics2D) g;
    super.paintBorder(component, g, x, y, w, h);

    // Without a parent, the bands are filled in whatever colour the Graphics already holds.
    if (component.getParent() != null) {
      g.setColor(component.getParent().getBackground());
    }

    //fill around
    g2.fillRect(0, 0, w, BORDER_WIDTH);
    g2.fillRect(0, h - BORDER_WIDTH, w, h);
    g2.fillRect(0, 0, BORDER_WIDTH, h);
    g2.fillRect(w - BORDER_WIDTH, 0, w, h);

    //first row
    g.drawImage(ERROR_IMAGE, -BORDER_WIDTH, 0, BORDER_WIDTH, BORDER_WIDTH,
        0, 0, 5, 5, null);
    // The top edge uses three 5-pixel-wide source regions from the image's top row. Only the
    // middle one is stretched; for w=100 it spans x 1 to 98.
    g.drawImage(ERROR_IMAGE, 1, 0, 1 + w - BORDER_WIDTH, BORDER_WIDTH,
        5, 0, 10, 5, null);
    g.drawImage(ERROR_IMAGE, 1 + w - BORDER_WIDTH, 0, w, BORDER_WIDTH,
        10, 0, 15, 5, null);

    //second row
    g.drawImage(ERROR_IMAGE, - BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, h - BORDER_WIDTH, 0, 5, 5, 10, null);
    // The side pieces come from the middle band of the image and are stretched from y=3 down to
    // h-3.
    g.drawImage(ERROR_IMAGE, 1 + w - BORDER_WIDTH, BORDER_WIDTH, w, h - BORDER_WIDTH, 10, 5, 15, 10, null);

    //third row
    g.drawImage(ERROR_IMAGE, 0, -BORDER_WIDTH + h - BORDER_WIDTH, BORDER_WIDTH, h, 0, 10, 5, 15, null);
    g.drawImage(ERROR_IMAGE, 1, -BORDER_WIDTH + h, w - BORDER_WIDTH+1, h, 5, 10, 10, 15, null);
    g.drawImage(ERROR_IMAGE, w - BORDER_WIDTH+1, -BORDER_WIDTH+h, w, h, 10, 10, 15, 15, null);

    //draw border
    g2.setColor(new Color(0xd6, 0x67, 0x67, 0xff));
    // Example: for w=100 and h=30, the rectangle starts at (2, 3) with size 95x23.
    g2.drawRect(BORDER_WIDTH-1, BORDER_WIDTH, w - (BORDER_WIDTH<<1) + 1, h - (BORDER_WIDTH<<1)-1);
  }


  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(4, 4, 4, 4);
  }

  @Override
  public Insets getBorderInsets(Component c, Insets border) {
    // Fills and returns the caller's Insets, so no new object is allocated.
    border.set(4, 4, 4, 4);
    return border;
  }


}
