package com.melrinia.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class CustomProgressBarUI extends BasicProgressBarUI implements SwingConstants{

  /**
   * Gives each progress bar its own UI, because the base class keeps per-component state.
   */
  public static ComponentUI createUI(JComponent c) {
    return new CustomProgressBarUI();
  }

  protected void installDefaults() {
    super.installDefaults();
    progressBar.setPreferredSize( new Dimension(20, 20) );
  }

  public void paint(Graphics g, JComponent c)
  {
    JProgressBar pb = (JProgressBar) c;

    Rectangle b = c.getBounds();
    Insets insets = c.getInsets();
    // Interior area inside the border insets, in the component's own coordinates.
    Rectangle r = new Rectangle(insets.left, insets.top, b.width - insets.left - insets.right, b.height - insets.bottom - insets.top);
    ColorUIResource foreColor = MelriniaLookAndFeel.getPrimaryControlShadow();

    Rectangle fill=null;

    int val = pb.getModel().getValue();
    int min = pb.getModel().getMinimum();
    int max = pb.getModel().getMaximum();

    int idx = pb.getOrientation();

    switch(idx) {
      // Orientation 0 is horizontal, 1 vertical; other values leave fill null.
      case 0:
        // Fraction of the range times inner width; for min 0, max 100, val 25, width 102, the fill
        // is 25 pixels. Max equal to min divides by zero, yielding NaN or infinity.
        int wid = (int) (((double) val - min) / ((double) max - min) * (r.width - 2));
        fill = new Rectangle(r.x + 1, r.y + 1, wid, r.height - 2);
        break;
      case 1:
        int hi = (int) (((double) val - min) / ((double) max - min) * (r.height - 2));
        // Vertical fill grows upward from the bottom edge.
        fill = new Rectangle(r.x + 1, r.height - 2 - hi, r.width - 2, hi);
        break;
    }

    g.setColor(foreColor);
    // Nothing is filled when the value is zero, even when the minimum is not zero.
    if (val != 0) {
      SwingPainter.fillGradient(g, fill, -5841414, -11436075, (pb.getOrientation() == 1) ? 7: 1);
    }

    if ( progressBar.isStringPainted() ) {
      Graphics2D g2 = (Graphics2D)g;
      Insets iInsets = progressBar.getInsets();
      int barRectWidth  = progressBar.getWidth() - (iInsets.right + iInsets.left);
      int barRectHeight = progressBar.getHeight() - (iInsets.top + iInsets.bottom);
      // Text is centred over the whole bar inside its insets, with zero fill amount.
      paintString(g2, iInsets.left, iInsets.top, barRectWidth, barRectHeight, 0, iInsets);
    }

  }

}
