/*
 * Icon button that paints a header-style background, then a darker line along its bottom row, and
 * then its icon on top.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ColumnPickerButton
  extends IconButton
{
  public ColumnPickerButton()
  {
    super(BundleLoader.loadIcon(ColumnPickerButton.class, "rc/columnpicker.gif"));
  }

  @Override
  public void paint(Graphics g)
  {
    Rectangle bounds = getVisibleRect();
    ButtonPainter.paintHeaderBackground(g, bounds, false);
    Color color = g.getColor();
    // Darkens, twice, whatever color the header painter left set, and uses it for the bottom
    // separator line.
    g.setColor(color.darker().darker());
    g.drawLine(bounds.x, bounds.height - 1, bounds.x + bounds.width, bounds.height - 1);
    super.paint(g);
  }
}
