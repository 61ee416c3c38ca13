/*
 * A menu item look that paints the armed item with a table-header style border and keeps every
 * item at least 22 pixels tall. createUI hands each component its own instance.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class CustomMenuItemUI extends BasicMenuItemUI {
  public static final int MIN_ITEM_HEIGHT = 22;


  public static ComponentUI createUI(JComponent c) {
    return new CustomMenuItemUI();
  }


  protected void paintBackground(Graphics g, JMenuItem item, Color bgColor) {

    if (item.isArmed()) {
      // Bounds are moved to the item's own origin because painting uses the item's coordinates.
      Rectangle rect = new Rectangle(item.getBounds());
      rect.y = 0;
      rect.x = 0;
      SwingPainter.drawTableHeaderBorder(g, rect, false);
    }
    else {
      super.paintBackground(g, item, bgColor);
    }

  }

  protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon,
                                               Icon arrowIcon, int defaultTextIconGap) {

    Dimension s =
        super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
    // Only the height is raised; the width stays as the base class computed it.
    if(s.height < MIN_ITEM_HEIGHT)
      s.height = MIN_ITEM_HEIGHT;
    return s;

  }


  static public Icon createIcon(boolean checked) {
    return new CheckIcon(checked);
  }
}
