package com.melrinia.ui;

/**
 * A component whose value ComponentUtils.getComponentValue reads.
 */
public interface ValueComponent {
    Object getValue();
}
