/*
 * Icon that draws a small check mark out of one-pixel-high line segments when the button's model
 * is selected, and draws nothing otherwise. The component passed to paintIcon must be an
 * AbstractButton.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;

/**
 * The "checkmark" drawn for a selected button.
 */
final class CheckMarkIcon implements Icon {
	private boolean whiteWhenArmed = true;

	CheckMarkIcon(boolean whiteWhenArmed) {
		this.whiteWhenArmed = whiteWhenArmed;
	}

	/**
	 * Draw the checkmark means it is selected. Draw a blank if we are not
	 * selected.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();

		// White is used only while the button is armed and the icon was built with whiteWhenArmed;
		// otherwise the mark is black.
		if (model.isArmed() && whiteWhenArmed)
			g.setColor(Color.WHITE);
		else
			g.setColor(Color.BLACK);
		if (model.isSelected()) {
			// Shifts the origin up and left by 9 / 4 = 2 pixels, so segments drawn at offsets 3 to
			// 9 land at 1 to 7.
			y -= getIconHeight() / 4;
			x -= getIconWidth() / 4;

			g.drawLine(x + 9, y + 3, x + 9, y + 3);
			g.drawLine(x + 8, y + 4, x + 9, y + 4);
			g.drawLine(x + 7, y + 5, x + 9, y + 5);
			g.drawLine(x + 6, y + 6, x + 8, y + 6);
			g.drawLine(x + 3, y + 7, x + 7, y + 7);
			g.drawLine(x + 4, y + 8, x + 6, y + 8);
			g.drawLine(x + 5, y + 9, x + 5, y + 9);
			g.drawLine(x + 3, y + 5, x + 3, y + 5);
			g.drawLine(x + 3, y + 6, x + 4, y + 6);
		}
	}

	public int getIconWidth() {
		return 9;
	}

	public int getIconHeight() {
		return 9;
	}
}
