package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon drawn shifted by a few pixels, so that a pressed button looks pushed in.
 */
class PressedIcon implements Icon {

    private final Icon icon;
    private final int dx;
    private final int dy;

    PressedIcon(Icon icon, int dx, int dy) {
        this.icon = icon;
        this.dx = dx;
        this.dy = dy;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x + dx, y + dy);
    }

    public int getIconWidth() {
        return icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
