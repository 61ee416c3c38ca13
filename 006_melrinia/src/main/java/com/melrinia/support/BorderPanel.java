/*
 * Panel that paints normally and then draws a one-pixel line in a fixed color along its top and
 * left edges, giving it a partial border.
 */
package com.melrinia.support;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

import com.melrinia.util.CornerScrollPaneUI;

class BorderPanel extends JPanel
{
	final CornerScrollPaneUI owner;

	BorderPanel(CornerScrollPaneUI owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		int x = 0;
		int y = 0;
		int maxX = getWidth();
		int maxY = getHeight();
		g.setColor(new Color(13553358));
		g.drawLine(x, y, maxX, y);
		g.drawLine(x, y, x, maxY);
	}

}
