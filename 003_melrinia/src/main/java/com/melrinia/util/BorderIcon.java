/*
 * Square Swing icon whose side is getIconSize, 10 pixels unless a subclass changes it, painting an
 * expand marker raised or sunken in the look and feel's control shadow colors.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

public class BorderIcon implements Serializable, Icon, UIResource {
  private boolean raised;
  protected int   iconSize = 10;

  public BorderIcon( boolean raised ) {
    this.raised = raised;
  }

  protected int getIconSize() {
    return iconSize;
  }

  @Override
  public int getIconWidth() {
    return getIconSize();
  }

  @Override
  public int getIconHeight() {
    return getIconSize();
  }

  @Override
  public void paintIcon( Component c, Graphics g, int x, int y ) {
    int w = getIconWidth();
    int h = getIconHeight();

    // Drawing goes to a copy of the graphics, disposed in finally even if painting throws, so the
    // caller's context stays unchanged.
    Graphics2D ctx = (Graphics2D) g.create();
    try {
      // The rectangle is one pixel narrower than the icon but keeps its full height.
      SwingPainter.drawExpandIcon( ctx,
        new Rectangle( x, y, w - 1, h ),
        raised,
        MelriniaLookAndFeel.getControlShadow(),
        MelriniaLookAndFeel.getControlDarkShadow() );
    }
    finally {
      ctx.dispose();
    }
  }
}
