/*
 * A JButton that never takes keyboard focus. Each constructor turns off focus requests on click,
 * and isFocusable always returns false, so focus traversal skips it as well.
 */
package com.melrinia.support;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class NonFocusableButton extends JButton {

    public NonFocusableButton() {
        super();
        setRequestFocusEnabled(false);
    }

    public NonFocusableButton(Action a) {
        super(a);
        setRequestFocusEnabled(false);
    }

    public NonFocusableButton(Icon icon) {
        super(icon);
        setRequestFocusEnabled(false);
    }

    public NonFocusableButton(String text) {
        super(text);
        setRequestFocusEnabled(false);
    }

    public NonFocusableButton(String text, Icon icon) {
        super(text, icon);
        setRequestFocusEnabled(false);
    }

    /**
     * Because this ignores the stored flag, calling setFocusable(true) still leaves the button
     * unfocusable.
     */
    @Override
    public boolean isFocusable() {
        return false;
    }
}
