package com.melrinia.swing.table;

import com.melrinia.util.SwingPainter;
import com.melrinia.util.ButtonBorder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;

public class FlatButton extends JButton {

  public FlatButton() {
    super();
    setBorder(new ButtonBorder());
  }

  /**
   * Paints a split gradient background with a darker line along the
   * bottom edge instead of the default button look.
   *
   * @param g   graphics context to paint into
   */
  @Override
  public void paint(Graphics g) {

    int w = getWidth();
    int h = getHeight();
    Rectangle r = new Rectangle(0, 0, w, h);

    Color c = getBackground();

    SwingPainter.drawSplitGradient(g, r, false);
    // The bottom line is drawn two shades darker than the background color.
    g.setColor(c.darker().darker());

    g.drawLine(0, h - 1, w, h - 1);
  }

}
