/*
 * Focus traversal that follows the layout order but skips text components that are not editable.
 */
package com.melrinia.util;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

class EditableFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
    @Override
    protected boolean accept( Component component ) {
        boolean accepted = super.accept( component );
        // Only components the layout policy already accepts are narrowed. All other types keep its
        // verdict.
        if( accepted && (component instanceof JTextComponent) ) {
            accepted = ((JTextComponent)component).isEditable();
        }
        return accepted;
    }
}
