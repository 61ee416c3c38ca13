/*
 * Label UI for tree node renderers. When the label is filled, it paints a header-style background
 * behind the text area before the normal label painting.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

class LabelPainterUI
  extends BasicLabelUI
{
  final boolean filled;
  final TreeNodeRenderer label;

  LabelPainterUI(TreeNodeRenderer label, boolean filled)
  {
    this.label = label;
    this.filled = filled;
  }

  @Override
  public void paint(Graphics g, JComponent c)
  {
    if (filled)
    {
      Rectangle bounds = new Rectangle(0, 0, c.getWidth(), c.getHeight());
      // Leaves out the icon column: a 16-pixel-wide icon on a 100-pixel label gives bounds with x
      // 16 and width 84.
      if (label.getIcon() != null)
      {
        bounds.x = label.getIcon().getIconWidth();
        bounds.width -= bounds.x;
      }
      SwingPainter.drawTableHeaderBorder(g, bounds, true);
    }
    super.paint(g, c);
  }
}
