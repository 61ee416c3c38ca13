package com.melrinia.ui;

/**
 * A component whose selected item ComponentUtils.getComponentValue reads.
 */
public interface SelectionComponent {
    Object getSelection();
}
