/*
 * Paints a Swing border as a 3-pixel stroke in the look-and-feel control color, inset one pixel,
 * with a bevel drawn over it that reflects whether the component is enabled. It reports fixed
 * 3-pixel insets on every side, and subclasses can override isComponentEnabled to change the bevel
 * state.
 */
package com.melrinia.util;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class ControlBorder extends AbstractBorder implements UIResource {
	/**
	 * Shared by every instance, and getBorderInsets(Component) hands out this same object, so a
	 * caller that changes its fields changes the insets of all these borders.
	 */
	protected static Insets borderInsets = new Insets(3, 3, 3, 3);

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setStroke(new BasicStroke(3.0F, 1, 1));
		g2d.setColor(MelriniaLookAndFeel.getControl());
		g2d.draw(new Rectangle(x + 1, y + 1, width - 2, height - 2));
		// The bevel is drawn after the stroke, so it lies on top and covers the full bounds.
		SwingPainter.drawBevelBorder(g, new Rectangle(x, y, width, height), isComponentEnabled(c));
	}

	protected boolean isComponentEnabled(Component c) {
		return c.isEnabled();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return borderInsets;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = borderInsets.top;
		insets.left = borderInsets.left;
		insets.bottom = borderInsets.bottom;
		insets.right = borderInsets.right;
		return insets;
	}
}
