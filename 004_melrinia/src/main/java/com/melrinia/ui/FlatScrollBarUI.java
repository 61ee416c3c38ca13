/*
 * Flat scroll bar look built on the Metal one. The decrease button is a ZeroSizeButton and the
 * increase button an IncreaseArrowButton, and neither takes focus. The track is filled with a
 * two-colour gradient, running across the bar for vertical bars and along it for horizontal ones.
 * The thumb is an antialiased rounded rectangle shaded in the same direction. Thickness is fixed
 * at 10 pixels, and length comes from the Metal size.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

/**
 * This class draws scrollbars in flat style
 *
 */
public class FlatScrollBarUI extends MetalScrollBarUI {
  /**
   * Read by both paint methods: the track draws an edge line and the thumb shrinks by one pixel on
   * that edge.
   */
  private boolean highlighted = false;

  public static ComponentUI createUI(JComponent comp) {
    return new FlatScrollBarUI();
  }

  void setHighlighted(boolean set) {
    this.highlighted = true;
  }

  public void installUI(JComponent c) {
    super.installUI(c);
  }

  protected JButton createDecreaseButton(int orientation) {
    JButton button = new ZeroSizeButton(this);
    button.setFocusable(false);
    return button;
  }

  protected JButton createIncreaseButton(int orientation) {
    JButton button = new IncreaseArrowButton(this);
    button.setFocusable(false);
    return button;
  }

  protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
    Graphics2D g2 = (Graphics2D) g;
    boolean vertical = ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL;

    Color color1 = new Color(0xF4F4F4);
    Color color2 = new Color(0xEDEDED);

    float x = (float) trackBounds.getX();
    float y = (float) trackBounds.getY();
    float w = (float) trackBounds.getWidth();
    float h = (float) trackBounds.getHeight();
    GradientPaint gradient;
    // Vertical bars shade from left to right, and horizontal bars from top to bottom.
    if (vertical)
      gradient = new GradientPaint(x, y, color1, w, y, color2);
    else
      gradient = new GradientPaint(x, y, color1, x, h, color2);

    Rectangle2D.Float thumbR = new Rectangle2D.Float(x, y, w, h);
    g2.setPaint(gradient);
    g2.fill(thumbR);

    // When the flag is set, one line is drawn along the left edge of a vertical track or the top
    // edge of a horizontal one.
    if (highlighted) {
      g2.setColor(new Color(0xCECECE));
      if (vertical) {
        g2.drawLine((int) x, (int) y, (int) x, (int) h);
      } else {
        g2.drawLine((int) x, (int) y, (int) w, (int) y);
      }
    }
  }

  protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
    Graphics2D g2 = (Graphics2D) g;
    boolean vertical = ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON );
    float x = (float) thumbBounds.getX();
    float y = (float) thumbBounds.getY();
    float w = (float) thumbBounds.getWidth();
    float h = (float) thumbBounds.getHeight();
    Color color1;
    if (c.isEnabled())
      color1 = new Color(0xEAE9E9);
    else
      color1 = new Color(0xEAE9E9);
    Color color2;
    if (c.isEnabled()) {
      color2 = new Color(0xBCBCBC);
    } else {
      color2 = new Color(0xBCBCBC);
    }
    GradientPaint gradient;
    // The one-pixel shift keeps the thumb clear of the track's edge line. For example, a vertical
    // thumb at x=0 with w=10 becomes x=1 with w=9.
    if (vertical) {
      if (highlighted) {
        x = x + 1;
        y = y + 0;
        w = w - 1;
        h = h - 0;
      }
      gradient = new GradientPaint(x, y, color1, w, y, color2);
    } else {
      if (highlighted) {
        x = x + 0;
        y = y + 1;
        w = w - 0;
        h = h - 1;
      }
      gradient = new GradientPaint(x, y, color1, x, h, color2);
    }
    // Corner arcs are 10 by 10 pixels, about the bar's 10-pixel thickness, so the thumb's ends are
    // strongly rounded.
    RoundRectangle2D.Float thumbR = new RoundRectangle2D.Float(x, y, w, h, 10, 10);
    g2.setPaint(gradient);
    g2.fill(thumbR);


  }

  public Dimension getPreferredSize(JComponent c) {
    boolean vertical = ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL;
    // A vertical bar gets width 10 and Metal's preferred height. A horizontal bar keeps Metal's
    // width and gets height 10.
    int width = 10;
    Dimension defsize = super.getPreferredSize(c);
    return vertical ? new Dimension(width, (int) defsize.getHeight()) : new Dimension((int) defsize.getWidth(), width);
  }
}
