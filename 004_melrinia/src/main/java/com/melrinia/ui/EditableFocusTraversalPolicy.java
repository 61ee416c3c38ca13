package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

/**
 * This class redefines the default focus traversal policy to skip not editable text fields and icon buttons during
 * TAB traversal.
 */
@SuppressWarnings("serial")
public class EditableFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

    /**
     * Left out of TAB order: read-only text components, tables and icon buttons.
     */
    @Override
    protected boolean accept(Component aComponent) {
	if (aComponent instanceof JTextComponent && !((JTextComponent) aComponent).isEditable()) {
	    // not editable text field
	    return false;
	}
	// Tables and icon buttons are never reached by traversal, even when editable or enabled.
	if (aComponent instanceof JTable || aComponent instanceof IconButton) {
	    return false;
	}

	return super.accept(aComponent);
    }
}
