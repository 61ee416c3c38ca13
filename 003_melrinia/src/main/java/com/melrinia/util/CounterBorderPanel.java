/*
 * Panel that paints normally, then draws light gray lines along its top and left edges over that
 * content.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

class CounterBorderPanel extends JPanel {
   final CornerScrollPaneUI owner;

   CounterBorderPanel(CornerScrollPaneUI owner) {
      super();
      this.owner = owner;
   }

   /**
    * paint top and left border lines
    * @param g Graphics
    */
   @Override
   public void paint(Graphics g)
   {
      super.paint(g);
      int x = 0;
      int y = 0;
      int w = this.getWidth();
      int h = this.getHeight();
      g.setColor(new Color(0xcecece));
      // Both strokes start at the origin, meeting in the top-left corner and spanning the full
      // width and height.
      g.drawLine(x, y, w, y);
      g.drawLine(x, y, x, h);
   }
}
