/*
 * Menu UI that draws selected items with a header-style highlight. Inside a MenuBarPanel it draws
 * unselected items with a toolbar-style background instead of the default fill. It also raises the
 * preferred item height to a minimum.
 */
package com.melrinia.ui;

import com.melrinia.util.MenuBarPanel;
import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicMenuUI;

public class SelectableMenuUI
  extends BasicMenuUI
{
  @Override
  protected void paintBackground(Graphics g, JMenuItem item, Color bgColor)
  {
    // Inside a MenuBarPanel items always get the custom background, selected or not.
    Container parent = item.getParent();
    if ((parent != null) && (parent instanceof MenuBarPanel))
    {
      paintItemHighlight(g, item, item.isSelected());
    } else if (item.isSelected())
    {
      paintItemHighlight(g, item, true);
    } else
    {
      super.paintBackground(g, item, bgColor);
    }
  }

  private final void paintItemHighlight(Graphics g, JMenuItem item, boolean isCurrent)
  {
    // Copies the bounds and moves them to the origin, because painting happens in the item's own
    // coordinates.
    Rectangle bounds = new Rectangle(item.getBounds());
    bounds.y = 0;
    bounds.x = 0;
    if (isCurrent)
    {
      SwingPainter.drawTableHeaderBorder(g, bounds, true);
    } else
    {
      SwingPainter.drawToolbarBorder(g, bounds);
    }
  }

  // keeps menu items at least 22 pixels high
  @Override
  protected Dimension getPreferredMenuItemSize(JComponent c,
                                               Icon checkIcon,
                                               Icon arrowIcon,
                                               int defaultTextIconGap)
  {
    Dimension base = super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
    // An 18-pixel item becomes 22 pixels high, while a 25-pixel item keeps its height; the width
    // is never changed.
    if (base.height < 22)
    {
      base.height = 22;
    }
    return base;
  }
}
