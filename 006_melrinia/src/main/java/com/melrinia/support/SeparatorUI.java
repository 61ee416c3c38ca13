/*
 * Separator look that paints a one-pixel grey line with 10-pixel fade images at both ends, laid
 * out by the JSeparator's orientation, and asks layouts for one pixel of thickness. The four
 * images are loaded once, when the class initializes.
 */
package com.melrinia.support;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class SeparatorUI extends BasicSeparatorUI {
	private static final Color LINE_COLOR = new Color(190,189,191);

	private static final Image LEFT_IMAGE	= ImageLoader.load("rc/liner_left.png").getImage();
	private static final Image RIGHT_IMAGE	= ImageLoader.load("rc/liner_right.png").getImage();

	private static final Image TOP_IMAGE	= ImageLoader.load("rc/liner_top.png").getImage();
	private static final Image BOTTOM_IMAGE	= ImageLoader.load("rc/liner_bottom.png").getImage();
	
	public static ComponentUI createUI(JComponent c) {return new SeparatorUI();}

	public void paint(Graphics g, JComponent c) {
		Graphics2D  g2d = (Graphics2D)g;
		Dimension size = c.getSize();
		// Marked non-opaque so Swing does not fill the separator's background around the line.
		c.setOpaque(false);
		g2d.setColor(LINE_COLOR);
		
		int fadeHeight = 10;

		int orient = ((JSeparator)c).getOrientation();
		if (orient == JSeparator.VERTICAL) {
			g2d.drawLine(0, fadeHeight, 0, size.height-fadeHeight);
			g2d.drawImage(TOP_IMAGE, 0, 0, 1, fadeHeight, null);
			g2d.drawImage(BOTTOM_IMAGE, 0, size.height-fadeHeight, 1, fadeHeight, null);
		}else{
			// For a width of 200, the line runs from x 10 to 190, and the fade images cover 0 to
			// 10 and 190 to 200.
			g2d.drawLine(fadeHeight, 0, size.width-fadeHeight, 0);
			g2d.drawImage(LEFT_IMAGE, 0, 0, fadeHeight, 1, null);
			g2d.drawImage(RIGHT_IMAGE, size.width-fadeHeight, 0, fadeHeight, 1, null);
		}
		
		
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		int orient = ((JSeparator)c).getOrientation();
		if (orient == JSeparator.VERTICAL) {
			// A length of zero leaves the layout to choose how long the separator is.
			return new Dimension(1,0);
		}else{
			return new Dimension(0,1);
		}
	}
	
}
