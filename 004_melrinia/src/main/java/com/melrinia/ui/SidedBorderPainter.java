/*
 * Contract for painters that draw only the chosen edges, given as OR-ed bit flags; for example,
 * TOP | LEFT is 5.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;

public interface SidedBorderPainter {

  int TOP = 1;
  int BOTTOM = 1 << 1;
  int LEFT = 1 << 2;
  int RIGHT = 1 << 3;

  void setEdges(int edges);

  void paintBorder(Component c, Graphics g, int x, int y, int width, int height);
}
