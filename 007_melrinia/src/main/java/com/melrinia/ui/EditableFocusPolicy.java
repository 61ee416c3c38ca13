/*
 * Moves focus in layout order but skips text components that are not editable; other components
 * follow the base policy's rules.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

class EditableFocusPolicy extends LayoutFocusTraversalPolicy {

protected boolean accept(Component component) {
	boolean b = super.accept(component);
	if (b && component instanceof JTextComponent)
		b = ((JTextComponent) component).isEditable();
	return b;
}
	
}
