/*
 * Focus traversal that follows the layout order but skips text components that cannot be edited,
 * so focus moves only among fields a user can change.
 */
package com.melrinia.harver.core;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

class EditableFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

    private static final long serialVersionUID = -1688158175213754544L;

    @Override
    protected boolean accept(Component c) {
        boolean res = super.accept(c);
        if (res && (c instanceof JTextComponent)) {
            res = ((JTextComponent) c).isEditable();
        }
        return res;
    }

}
