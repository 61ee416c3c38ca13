package com.melrinia.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EtchedBorder;

/**
 * кнопочный контур
 */
public class ButtonBorder extends EtchedBorder {

public final static int TOP = 1;
public final static int BOTTOM = 2;
public final static int LEFT = 4;
public final static int RIGHT = 8;
/**
 * Bit mask of the sides to draw; combine TOP, BOTTOM, LEFT and RIGHT with OR.
 */
private int sides = TOP | BOTTOM | LEFT | RIGHT;

/**
 * Constructor for the ButtonBorder object
 *
 * @param sides bit mask of the sides to draw
 */
public ButtonBorder(int sides) {
    this.sides = sides;
}


/**
 * Constructor for the ButtonBorder object
 */
public ButtonBorder() {
    this(TOP | BOTTOM | LEFT | RIGHT);
}


/**
 * Sets the sides attribute of the ButtonBorder object
 *
 * @param sides The new sides value
 */
public void setSides(int sides) {
    this.sides = sides;
}

public void paintBorder(Component c, Graphics g, int x, int y,
        int width, int height) {

    int w = width;
    int h = height;

    // Drawing uses coordinates relative to the border origin; the translate is undone at the end
    // so the Graphics is returned unchanged.
    g.translate(x, y);

    // Outer lines use one colour and inner lines, one pixel in, the other; etchType decides which
    // colour comes first.
    g.setColor(etchType == LOWERED ? getShadowColor(c) : getHighlightColor(c));
    if ((sides & TOP) == TOP) {
        g.drawLine(0, 0, w - 2, 0);
    }
    if ((sides & BOTTOM) == BOTTOM) {
        g.drawLine(0, h - 2, w - 2, h - 2);
    }
    if ((sides & LEFT) == LEFT) {
        g.drawLine(0, h - 2, 0, 0);
    }
    if ((sides & RIGHT) == RIGHT) {
        g.drawLine(w - 2, h - 2, w - 2, 0);
    }
    g.setColor(etchType == LOWERED ? getHighlightColor(c) : getShadowColor(c));
    if ((sides & TOP) == TOP) {
        g.drawLine(1, 1, w - 3, 1);
    }
    if ((sides & BOTTOM) == BOTTOM) {
        // Bottom and right inner lines reach w-1 and h-1, the last pixel row and column of the
        // border.
        g.drawLine(0, h - 1, w - 1, h - 1);
    }
    if ((sides & LEFT) == LEFT) {
        g.drawLine(1, h - 3, 1, 1);
    }
    if ((sides & RIGHT) == RIGHT) {
        g.drawLine(w - 1, h - 1, w - 1, 0);
    }
    g.translate(-x, -y);
}

}
