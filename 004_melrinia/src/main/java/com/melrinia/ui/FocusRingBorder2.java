/*
 * Border that draws a ring around a button only while the button owns focus. The ring is sliced
 * nine ways from one shared image: 5-pixel source corners are scaled into 3-pixel corners, and the
 * 5-pixel source edge strips are stretched along each side. It reports a fixed 3-pixel inset on
 * every side, whether the ring is shown or not.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

public class FocusRingBorder2 extends AbstractBorder implements UIResource {

	private final static int CORNER_SIZE = 3;

	protected final static Insets CORNER_INSETS = new Insets(CORNER_SIZE,
			CORNER_SIZE, CORNER_SIZE, CORNER_SIZE);

	/**
	 * Loaded once when the class initializes and shared by all instances.
	 */
	private final static Image CORNER_IMAGE = SwingPainter.loadIcon(
			"rc/border.png").getImage();

	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		// c must be an AbstractButton, or the cast fails. Drawing uses 0,0 and the full width and
		// height rather than x and y.
		AbstractButton button = (AbstractButton) c;

		// the frame is cut from the edge and corner pieces of a 15x15 image
		if (button.isFocusOwner()) {
			g.drawImage(CORNER_IMAGE, 0, 0, CORNER_SIZE, CORNER_SIZE, 0,
					0, 5, 5, null);
			// Top edge: the destination runs from 3 to width-3, so on a 40-wide button source
			// columns 5 to 10 are stretched over 34 pixels.
			g
					.drawImage(CORNER_IMAGE, CORNER_SIZE, 0, width
							- CORNER_SIZE, CORNER_SIZE, 5, 0, 10, 5, null);
			g.drawImage(CORNER_IMAGE, width - CORNER_SIZE, 0, width,
					CORNER_SIZE, 10, 0, 15, 5, null);

			g.drawImage(CORNER_IMAGE, 0, CORNER_SIZE, CORNER_SIZE,
					height - CORNER_SIZE, 0, 5, 5, 10, null);
			g.drawImage(CORNER_IMAGE, width - CORNER_SIZE, CORNER_SIZE,
					width, height - CORNER_SIZE, 10, 5, 15, 10, null);

			g.drawImage(CORNER_IMAGE, 0, height - CORNER_SIZE,
					CORNER_SIZE, height, 0, 10, 5, 15, null);
			g.drawImage(CORNER_IMAGE, CORNER_SIZE, height
					- CORNER_SIZE, width - CORNER_SIZE, height, 5, 10,
					10, 15, null);
			g.drawImage(CORNER_IMAGE, width - CORNER_SIZE, height
					- CORNER_SIZE, width, height, 10, 10, 15, 15, null);
		}
	}

	public Insets getBorderInsets(Component c) {
		return CORNER_INSETS;
	}

	/**
	 * The passed Insets object is not filled in. The shared constant is returned instead, so
	 * callers must not modify it.
	 */
	public Insets getBorderInsets(Component c, Insets i) {
		return CORNER_INSETS;
	}

}
