/*
 * Paints a JSeparator as a 1-pixel gray line inset 10 pixels from each end, with end-cap images
 * drawn into the insets. It also reports a preferred thickness of 1 pixel across the separator's
 * direction.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class SeparatorPainter extends BasicSeparatorUI
{
	/**
	 * Swing's UI lookup calls this static factory, which gives each component its own instance.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new SeparatorPainter();
	}

	public void paint(Graphics graphics, JComponent c)
	{
		Graphics2D g = (Graphics2D) graphics;
		Dimension size = c.getSize();
		c.setOpaque(false);
		g.setColor(LINE_COLOR);
		int offset = 10;
		// The cast assumes the component is always a JSeparator.
		if ( (((JSeparator) c).getOrientation()) == JSeparator.VERTICAL)
		{
			// For a height of 100, the line runs from y 10 to 90, the top cap covers 0 to 10 and
			// the bottom cap covers 90 to 100.
			g.drawLine(0, offset, 0, size.height - offset);
			g.drawImage(topImage, 0, 0, 1, offset, null);
			g.drawImage(bottomImage, 0, size.height - offset, 1, offset, null);
		}
		else
		{
			g.drawLine(offset, 0, size.width - offset, 0);
			g.drawImage(leftImage, 0, 0, offset, 1, null);
			g.drawImage(rightImage, size.width - offset, 0, offset, 1, null);
		}
	}

	public Dimension getPreferredSize(JComponent c)
	{
		if ( (((JSeparator) c).getOrientation()) == JSeparator.VERTICAL)
		{
			// Zero length along the separator leaves its length to the layout.
			return new Dimension(1, 0);
		}
		else
		{
			return new Dimension(0, 1);
		}
	}

	private static final Color LINE_COLOR = new Color(0xbe, 0xbd, 0xbf);
	/**
	 * The images are loaded once, when the class is initialized.
	 */
	private static final Image leftImage =
		SwingPainter.loadIcon("rc/liner_left.png").getImage();
	private static final Image rightImage =
		SwingPainter.loadIcon("rc/liner_right.png").getImage();
	private static final Image topImage =
		SwingPainter.loadIcon("rc/liner_top.png").getImage();
	private static final Image bottomImage =
		SwingPainter.loadIcon("rc/liner_bottom.png").getImage();
}
