/*
 * Panel that fills its whole area with a vertical gradient, white at the top to light gray at the
 * bottom, before Swing paints its normal content.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

class GradientPanel2 extends JPanel
{

  GradientPanel2(CalendarPopup calendarpopup)
  {
    super();
    owner = calendarpopup;
  }

  protected void paintComponent(Graphics g)
  {
    // A non-opaque panel skips the gradient and paints as a plain JPanel.
    if(!isOpaque())
    {
      super.paintComponent(g);
      return;
    }
    Graphics2D g2d = (Graphics2D)g;
    int width = getWidth();
    int height = getHeight();
    Color color = Color.WHITE;
    Color color1 = Color.LIGHT_GRAY;
    // x stays 0 at both ends, so the color changes only along y, from 0 to the panel height.
    GradientPaint gradientpaint = new GradientPaint(0.0F, 0.0F, color, 0.0F, height, color1);
    g2d.setPaint(gradientpaint);
    g2d.fillRect(0, 0, width, height);
    // Paint children over the gradient without the default background fill
    setOpaque(false);
    super.paintComponent(g);
    // Opacity is restored straight after, so the isOpaque check above passes again on the next
    // paint.
    setOpaque(true);
  }

  final CalendarPopup owner;
}
