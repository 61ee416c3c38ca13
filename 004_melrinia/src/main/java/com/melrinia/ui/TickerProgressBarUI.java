/*
 * Draws progress bars with their own background and fill: paint shows only the label text when
 * string painting is on, and otherwise paints the bar through paintProgress. Colours come from
 * three four-entry tables, one for the background and one each for enabled and disabled fills.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Progress bar look, one instance per bar. Each fill is drawn as two vertical gradient halves.
 */
public class TickerProgressBarUI extends BasicProgressBarUI implements SwingConstants {
  
  private static final int[] backgroundColors = new int[] {0xF0F0F0, 0xE2E2E2, 0xE5E5E5, 0xF0F0F0};
  private static final int[] fillColors = new int[] {0xBBE0FF, 0x9FD5FF, 0x7DC5FC, 0xBAE2FF};
  private static final int[] disabledFillColors = new int[] {0xD5ECFC, 0xB0D8F8, 0xB2DEFB, 0xDFEFFB};

  public static ComponentUI createUI(JComponent c) {
    // Each component gets its own instance, because the base class keeps per-component state.
    return new TickerProgressBarUI();
  }

  @Override
  protected void installDefaults() {
    super.installDefaults();
    // Gives every installed bar a preferred size of 20 by 13 pixels, replacing any size set
    // earlier.
    progressBar.setPreferredSize(new Dimension(20, 13));
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    JProgressBar progressBar = (JProgressBar)c;
    // With string painting on, no bar is drawn, only the string inside the insets.
    if (progressBar.isStringPainted()) {
      Graphics2D g2 = (Graphics2D)g;
      Insets b = progressBar.getInsets(); // area for border
      int barRectWidth = progressBar.getWidth() - (b.right + b.left);
      int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);
      if (progressBar.getOrientation() == HORIZONTAL) {
        paintString(g2, b.left, b.top, barRectWidth, barRectHeight, 0, b);
      } else { //vertical
        paintString(g2, b.left, b.top, barRectWidth, barRectHeight, 0, b);
      }
    } else {
      paintProgress(g, progressBar);
    }
  }

  private void paintProgress(Graphics g, JProgressBar pBar) {
    Rectangle bounds = pBar.getBounds();    // area for border and string
    Insets b = pBar.getInsets(); // area for border
    boolean enabled = pBar.isEnabled();
    Rectangle amountFull = new Rectangle(b.left, b.top, bounds.width - b.left - b.right, bounds.height - b.bottom - b.top);

    if (enabled) {
      // Enabled bars get a separator drawing instead of the gradient background.
      SwingPainter.drawVerticalSeparator(g, amountFull, false);
    } else {
      // background is painted as two stacked gradients, upper and lower half
      Rectangle gradRect = new Rectangle(amountFull);
      gradRect.height /= 2;
      SwingPainter.fillGradient(g, gradRect, backgroundColors[0], backgroundColors[1], 0);

      gradRect.y = gradRect.height;
      SwingPainter.fillGradient(g, gradRect, backgroundColors[2], backgroundColors[3], 0);
    }

    double percentComplete = pBar.getPercentComplete();

    // Zero progress stops after the background.
    if (percentComplete == 0) {
      return;
    }

    // Fill starts one pixel inside; e.g. inner width 18 at x 1 and 50% gives x 2, width 16, then
    // width 2 + round(8) = 10. At 100% width becomes 18, which reaches the inner width and is cut
    // to 16.
    Rectangle filled = new Rectangle(amountFull.x + 1, amountFull.y + 1, amountFull.width - 2, amountFull.height + 1);
    filled.width = filled.x + (int)Math.round(filled.width * percentComplete);
    if (filled.width >= amountFull.width) filled.width -= 2;
    
    int[] colors;
    if (enabled)
      colors = fillColors;
    else 
      colors = disabledFillColors;
    
    // Height is halved; the second half's y is set to the half height itself, not offset by the
    // first half's y.
    filled.height /= 2;
    SwingPainter.fillGradient(g, filled, colors[0], colors[1], 0);
    filled.y = filled.height;
    SwingPainter.fillGradient(g, filled, colors[2], colors[3], 0);
  }

}
