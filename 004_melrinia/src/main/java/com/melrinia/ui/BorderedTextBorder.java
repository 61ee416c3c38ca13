/*
 * Border whose active state requires an enabled component that, if it is a text component, is also
 * editable, and which draws a focus ring over the base border.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

public class BorderedTextBorder extends BaseBorder implements UIResource {
  @Override
  protected boolean isBorderActive(Component c) {
    // Components that are not text components only need to be enabled.
    return c.isEnabled() && (!(c instanceof JTextComponent) || ((JTextComponent)c).isEditable());
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    super.paintBorder(c, g, x, y, width, height);
    // The ring rectangle is one pixel wider and taller than the painted area.
    SwingPainter.drawFocusRing(g, new Rectangle(x, y, width + 1, height + 1), false);
  }
}
