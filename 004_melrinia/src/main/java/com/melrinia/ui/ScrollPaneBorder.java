package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.plaf.UIResource;

/**
 * Border for scroll panes that paints the focus ring from the viewed component's state.
 */
public class ScrollPaneBorder extends FocusRingBorder implements UIResource
{
  // Paints the border using the scroll pane's viewport view as the component
  public void paintBorder(Component c, Graphics g, int x,
      int y, int w, int h)
  {
    // Throws ClassCastException if installed on anything but a JScrollPane; the view may be null
    // when the viewport is empty.
    Component theView = ((JScrollPane) c).getViewport().getView();

    super.paintBorder(theView, g, x, y, w, h);
  }
}
