/*
 * Menu item UI that paints each item through the parent's paintMenuItem. It passes the check icon
 * from CustomMenuItemUI.createIcon(false) in place of the one it was given.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Модификация CustomMenuItemUI, подставляющая при рисовании пункта меню
 * значок отметки из CustomMenuItemUI.createIcon(false).
 */
class BlankIconMenuItemUI extends CustomMenuItemUI {

    @Override
    protected void paintMenuItem(Graphics g,
                                 JComponent c,
                                 Icon checkIcon,
                                 Icon arrowIcon,
                                 Color background,
                                 Color foreground,
                                 int defaultTextIconGap) {

      // The icon is swapped only when menuItem is set; otherwise the given check icon is passed
      // through unchanged.
      if (menuItem != null) {
          checkIcon = CustomMenuItemUI.createIcon(false);
      }

      super.paintMenuItem(g, c, checkIcon, arrowIcon, background,
                          foreground, defaultTextIconGap);
      }
}
