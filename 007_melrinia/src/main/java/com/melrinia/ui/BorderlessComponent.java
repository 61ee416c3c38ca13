/*
 * A text field that ignores any border it is given and always installs an empty one.
 */
package com.melrinia.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

final class BorderlessComponent extends FormattedTextField {
	@Override
	public void setBorder(Border b) {
		super.setBorder(BorderFactory.createEmptyBorder());
	}
}
