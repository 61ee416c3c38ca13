/*
 * Groups four row colors, all null after construction, with a final ColorSchemeSource reference.
 */
package com.melrinia.ui;

import java.awt.Color;

class RowColors {
	Color stripedColor;
	Color evenSelectedColor;
	Color oddSelectedColor;
	Color focusedColor;
	final ColorSchemeSource source;
	
	RowColors(ColorSchemeSource source) {
		this.source = source;		
	}
}
