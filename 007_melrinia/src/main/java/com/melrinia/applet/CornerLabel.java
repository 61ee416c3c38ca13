package com.melrinia.applet;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * The upper right corner of a managed BufferedTable's scroll pane, beside the header: a cell edged
 * in the table's grid colour that opens the column menu when clicked (CornerClickListener).
 */
class CornerLabel extends JLabel {
    private final Color lineColor;

    CornerLabel(Color lineColor) {
        this.lineColor = lineColor;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(lineColor);
        g.drawLine(0, 0, 0, getHeight() - 1);
        g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
    }
}
