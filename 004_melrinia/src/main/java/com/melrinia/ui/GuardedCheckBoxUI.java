/*
 * Metal check box UI that paints normally only when the look-and-feel's swing manager returns the
 * component's own identity hash for it; otherwise it sizes the component to 0x0 instead.
 */
package com.melrinia.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

public class GuardedCheckBoxUI extends MetalCheckBoxUI {
  public static ComponentUI createUI(JComponent b) {
    return new GuardedCheckBoxUI();
  }

  public void paint(Graphics g, JComponent c) {
    if (AppLookAndFeel.getSwingManager().identityHashOfView(c) != System.identityHashCode(c))
      c.setSize(0, 0);
    else
      super.paint(g, c);
  }
}
