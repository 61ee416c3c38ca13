package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * One-pixel frame of an icon button: raised (0) while the mouse is over it, lowered (1) while
 * it is pressed.
 */
class ButtonBorder extends AbstractBorder {

    private final int state;

    ButtonBorder(int state) {
        this.state = state;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color light = Color.WHITE;
        Color dark = Color.GRAY;
        g.setColor(state == 0 ? light : dark);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(state == 0 ? dark : light);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }
}
