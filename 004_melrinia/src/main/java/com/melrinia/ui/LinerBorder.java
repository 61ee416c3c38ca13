/*
 * Etched border that paints only the edges whose bits are set in style. Each chosen edge is drawn
 * as two offset lines, one in the shadow color and one in the highlight color, and the etch type
 * decides which comes first. One special style value instead draws a single gray line along the
 * top.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.border.EtchedBorder;

/**
 * Etched beveled SidedBorder implementation. Paints an etched bevel,
 * around chosen borders ..
 */
public class LinerBorder extends EtchedBorder implements SidedBorderPainter {
	private static final Image linerLeft 
		= SwingPainter.loadIcon("rc/liner_left.png").getImage();
	private static final Image linerRight
		= SwingPainter.loadIcon("rc/liner_right.png").getImage();
	private static final Color borderGray 
		= new Color(0xBE,0xBD,0xBF);
	/**
	 * This is checked before the bit tests, so this exact value paints only the gray top line
	 * instead of the top, left and right edges its bits would select.
	 */
	private static final int STYLE_NONE = 0x4D;

	// edge bits: 1 top, 2 bottom, 4 left, 8 right
	private int style = 15;  
	/**
	 * Creates recessed bevel.
	 */
	public LinerBorder() {
		super();
	}

	public void setEdges(int style) {
		this.style = style;
	}
	/**
	 * Paint.
	 * @param g Graphics 	graphics object
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		int w = width;
		int h = height;
		// Shifts the origin so all drawing below uses border-relative coordinates; the matching
		// translate at the end restores the caller's Graphics origin.
		g.translate(x, y);
		if (style==STYLE_NONE) {
			g.setColor(borderGray);
			g.drawLine(0,0,width-1,0);
		} else {
			g.setColor(etchType == LOWERED ? getShadowColor(c) : getHighlightColor(c));
			if((style&1)==1) {
				g.drawLine(0, 0, w - 2, 0); // top
			}
			if((style&2)==2) {
				g.drawLine(0, h - 2, w - 2, h - 2); // bottom
			}
			if((style&4)==4) {
				g.drawLine(0, h - 2, 0, 0); // left
			}
			if((style&8)==8) {
				g.drawLine(w - 2, h - 2, w - 2, 0); // right
			}
			// The second pass draws in the opposite color, one pixel inside for top and left and
			// on the outermost pixel for bottom and right. With w = 10, the right edge gets x = 8
			// first and then x = 9.
			g.setColor(etchType == LOWERED ? getHighlightColor(c) : getShadowColor(c));
			if((style&1)==1) {
				g.drawLine(1, 1, w - 3, 1); // top
			}
			if((style&2)==2) {
				g.drawLine(0, h - 1, w - 1, h - 1); // bottom
			}
			if((style&4)==4) {
				g.drawLine(1, h - 3, 1, 1); // left
			}
			if((style&8)==8) {
				g.drawLine(w - 1, h - 1, w - 1, 0); // right
			}
		}
		g.translate(-x, -y);
	}


}
