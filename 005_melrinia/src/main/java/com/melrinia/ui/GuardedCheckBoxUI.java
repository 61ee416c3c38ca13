/*
 * Metal check box UI that paints a component only when the bootstrap's recorded hash matches that
 * component's identity hash. Swing obtains a new UI instance for each component through createUI.
 */
package com.melrinia.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

public class GuardedCheckBoxUI
  extends MetalCheckBoxUI
{
  public static ComponentUI createUI(JComponent c)
  {
    return new GuardedCheckBoxUI();
  }

  @Override
  public void paint(Graphics g, JComponent c)
  {
    // components not registered with the bootstrap are collapsed instead of painted
    if (LafBootstrap.getInstance().getComponentHash(c) != System.identityHashCode(c))
    {
      c.setSize(0, 0);
    } else
    {
      super.paint(g, c);
    }

  }
}
