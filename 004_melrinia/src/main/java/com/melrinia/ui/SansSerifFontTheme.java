/*
 * Supplies a plain 12-point sans-serif control text font, one shared instance per theme.
 */
package com.melrinia.ui;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

final class SansSerifFontTheme extends AppMetalTheme {
	private FontUIResource font = new FontUIResource(new Font(Font.SANS_SERIF, Font.PLAIN, 12));

	@Override
	public FontUIResource getControlTextFont() {
		return font;
	}
}
