/*
 * Paints a small check shape only when the button is selected. It is white while the button is
 * armed and the icon is inverted, and black otherwise.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;

class CheckIcon implements Icon {

  private boolean inverted=true;

  CheckIcon(boolean inv)
  {
    super();
    inverted=inv;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    // The component must be an AbstractButton, or this cast throws.
    AbstractButton button = (AbstractButton)c;
    ButtonModel model = button.getModel();

    if (model.isArmed() && inverted) {
      g.setColor(Color.WHITE);
    }
    else
    {
      g.setColor(Color.BLACK);
    }
    if (model.isSelected()) {
      // With the 9-pixel size, 9/4 is 2 in integer arithmetic, so the segments land between
      // x+1..x+7 and y+1..y+7 of the given origin.
      y=y-getIconHeight()/4;
      x=x-getIconWidth()/4;


        g.drawLine(x+9, y+3, x+9, y+3);
        g.drawLine(x+8, y+4, x+9, y+4);
        g.drawLine(x+7, y+5, x+9, y+5);
        g.drawLine(x+6, y+6, x+8, y+6);
        g.drawLine(x+3, y+7, x+7, y+7);
        g.drawLine(x+4, y+8, x+6, y+8);
        g.drawLine(x+5, y+9, x+5, y+9);
        g.drawLine(x+3, y+5, x+3, y+5);
        g.drawLine(x+3, y+6, x+4, y+6);



    }
  }

  public int getIconWidth() {
    return 9;
  }

  public int getIconHeight() {
    return 9;
  }
}
