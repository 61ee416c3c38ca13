package com.melrinia.ui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An icon drawn faded (at the given percent of its opacity) for a disabled button.
 */
class DisabledIcon implements Icon {

    private final Icon icon;
    private final float percent;

    DisabledIcon(Icon icon, float percent) {
        this.icon = icon;
        this.percent = percent;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, percent / 100f));
        icon.paintIcon(c, g2, x, y);
        g2.dispose();
    }

    public int getIconWidth() {
        return icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
