/*
 * Paints a label, and when the divided flag is set it first draws a table-header-style border
 * behind the text area. The border starts to the right of the owner renderer's icon. The normal
 * label painting then runs on top of it.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

class DividedLabelUI extends BasicLabelUI {
  final boolean divided;
  final com.melrinia.ui.NodeTreeCellRenderer owner;

  DividedLabelUI(NodeTreeCellRenderer owner, boolean painted) {
    this.owner = owner;
    this.divided = painted;
  }

  public void paint(Graphics g, JComponent c) {
    if (divided) {
      Rectangle r = new Rectangle(0, 0, c.getWidth(), c.getHeight());
      // The border skips the icon column; for example, a 16-pixel icon on a 120-pixel label gives
      // a rectangle at x=16 that is 104 wide.
      if (owner.getIcon() != null) {
        r.x = owner.getIcon().getIconWidth();
        r.width -= r.x;
      }
      SwingPainter.drawTableHeaderBorder(g, r, true);
    }
    // This runs after the border so that the icon and text are drawn over it, not hidden by it.
    super.paint(g, c);
  }
}
