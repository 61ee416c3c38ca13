/*
 * Applies the FocusBorder2 frame to a scroll pane but paints it for the view inside the viewport,
 * so the frame follows that view's focus and enabled state. Insets are a fixed 4 on each side.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.plaf.UIResource;

public class ScrollPaneBorder2 extends FocusBorder2 implements UIResource {
  /**
   * Shared instance returned by getBorderInsets(Component); changing it changes the insets of
   * every ScrollPaneBorder2.
   */
  protected static Insets defaultInsets = new Insets(4,4,4,4);

  public void paintBorder(Component c, Graphics g, int x, int y, int
      width, int height) {

    // c must be a JScrollPane. Its view is passed instead, so the focus and enabled checks apply
    // to the content, and the band takes the background of the view's parent.
    super.paintBorder(((JScrollPane)c).getViewport().getView(), g, x, y,
      width, height);
  }

  public Insets getBorderInsets(Component c) {
    return defaultInsets;
  }

  public Insets getBorderInsets(Component c, Insets insets) {
    insets.top = defaultInsets.top;
    insets.left = defaultInsets.left; 
    insets.bottom = defaultInsets.bottom;
    insets.right = defaultInsets.right;
    return insets;
  }
}
