/*
 * Border that first fills a three-pixel margin with the parent's background and then draws a
 * one-pixel outline just inside that margin. A focused component also gets a glow image stretched
 * around the margin and a fixed focus color for the outline. Otherwise the outline is grey when
 * the component is enabled and light grey when it is disabled.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class FocusBorder
  extends AbstractBorder
  implements UIResource
{
  private static final int BORDER_SIZE = 3;
  private static final Image BORDER_IMAGE = ButtonPainter.loadImageIcon("rc/border.png").getImage();

  @Override
  public void paintBorder(Component c, Graphics graph, int x, int y, int width, int height)
  {
    Graphics2D g = (Graphics2D)graph;

    super.paintBorder(c, g, x, y, width, height);
    if (c.getParent() != null)
    {
      g.setColor(c.getParent().getBackground());
    }

    // The four fills paint the margin strips in the current color, which is the parent background
    // or, with no parent, whatever color the graphics already held.
    g.fillRect(0, 0, width, BORDER_SIZE);
    g.fillRect(0, height - BORDER_SIZE, width, height);
    g.fillRect(0, 0, BORDER_SIZE, height);
    g.fillRect(width - BORDER_SIZE, 0, width, height);
    if (c.isFocusOwner())
    {
      // Nine-slices the image's 15 by 15 source region into 5-pixel cells. The corner cells map
      // onto 3 by 3 corners, the edge cells stretch along the sides, and the center cell is never
      // drawn.
      g.drawImage(BORDER_IMAGE, 0, 0, 3, 3, 0, 0, 5, 5, null);
      g.drawImage(BORDER_IMAGE, 3, 0, width - 3, 3, 5, 0, 10, 5, null);
      g.drawImage(BORDER_IMAGE, width - 3, 0, width, 3, 10, 0, 15, 5, null);
      g.drawImage(BORDER_IMAGE, 0, 3, 3, height - 3, 0, 5, 5, 10, null);
      g.drawImage(BORDER_IMAGE, width - 3, 3, width, height - 3, 10, 5, 15, 10, null);
      g.drawImage(BORDER_IMAGE, 0, height - 3, 3, height, 0, 10, 5, 15, null);
      g.drawImage(BORDER_IMAGE, 3, height - 3, width - 3, height, 5, 10, 10, 15, null);
      g.drawImage(BORDER_IMAGE, width - 3, height - 3, width, height, 10, 10, 15, 15, null);
      g.setColor(new Color(103, 176, 214));
    } else if (c.isEnabled())
    {
      g.setColor(new Color(183, 183, 183));
    } else
    {
      g.setColor(Color.LIGHT_GRAY);
    }

    g.drawRect(BORDER_SIZE, BORDER_SIZE, width - BORDER_SIZE * 2 - 1, height - BORDER_SIZE * 2 - 1);
  }

  @Override
  public Insets getBorderInsets(Component c)
  {
    return new Insets(BORDER_SIZE + 1, BORDER_SIZE + 1, BORDER_SIZE + 1, BORDER_SIZE + 1);
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets)
  {
    // Fills the passed insets with the same four pixels each side.
    insets.left = insets.top = insets.right = insets.bottom = BORDER_SIZE + 1;
    return insets;
  }
}
