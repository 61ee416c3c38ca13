/*
 * Panel that draws a light gray horizontal line across its vertical middle after its normal
 * painting.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

final class SeparatorPanel extends JPanel
{

    SeparatorPanel()
    {
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        g.setColor(Color.lightGray);
        // Integer division: for height 9 the line lies at y 4.
        g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
    }
}
