package com.melrinia.util;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/* A panel painted as a horizontal line through its middle. */
final class SeparatorPanel extends JPanel {

    @Override
    public void paint(Graphics g) {

        super.paint(g);
        g.setColor(Color.lightGray);
        // Draws across the full width at half the height, e.g. y=10 for a 20-pixel panel.
        g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);

    }
}
