package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * The open or closed mark of a tree node: a small triangle pointing down (expanded) or right.
 */
class GripIcon implements Icon, UIResource, Serializable {

    private static final int SIZE = 9;
    private final boolean expanded;

    GripIcon(boolean expanded) {
        this.expanded = expanded;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(Color.DARK_GRAY);
        if (expanded) {
            g.fillPolygon(new int[] {x + 1, x + SIZE - 1, x + SIZE / 2}, new int[] {y + 2, y + 2, y + SIZE - 2}, 3);
        } else {
            g.fillPolygon(new int[] {x + 2, x + 2, x + SIZE - 2}, new int[] {y + 1, y + SIZE - 1, y + SIZE / 2}, 3);
        }
    }

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }
}
