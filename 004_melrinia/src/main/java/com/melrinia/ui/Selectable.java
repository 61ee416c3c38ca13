package com.melrinia.ui;

/**
 * A component that can be switched on and off for input (CommandTextField: editable or not).
 */
public interface Selectable {

    boolean isSelected();

    void setSelected(boolean selected);
}
