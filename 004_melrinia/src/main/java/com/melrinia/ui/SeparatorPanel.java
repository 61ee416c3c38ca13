package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Panel that draws a grey line along its top and left edges over its normal painting.
 */
class SeparatorPanel extends JPanel {
	SeparatorPanel(CornerScrollPaneUI panel) {
		owner = panel;
	}

	final CornerScrollPaneUI owner;

	public void paint(Graphics g) {
		// Lines are drawn after super.paint so the background does not cover them.
		super.paint(g);
		final int x = 0;
		final int y = 0;
		final int width = getWidth();
		final int height = getHeight();

		g.setColor(new Color(0xcecece));
		g.drawLine(x, y, width, y);
		g.drawLine(x, y, x, height);
	}
}
