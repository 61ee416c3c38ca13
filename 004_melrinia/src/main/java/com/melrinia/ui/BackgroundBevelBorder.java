/*
 * A bevel border whose inner highlight and shadow lines take the component's own background color,
 * so only the outer bevel lines stand out.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.border.BevelBorder;

class BackgroundBevelBorder extends BevelBorder {
	public BackgroundBevelBorder(int type) {
		super(type);
	}

	public Color getHighlightInnerColor(Component c) {
		return c.getBackground();
	}

	public Color getShadowInnerColor(Component c) {
		return c.getBackground();
	}
}
