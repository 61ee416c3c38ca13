package com.melrinia.ui;

/**
 * A component whose value is an item or a text: GuiHelper.setComponentValue sets it either way,
 * ComponentUtils.getComponentValue reads it.
 */
public interface ValueField {
    void setItem(ObservableItem item);

    void setValue(String value);

    Object getValue();
}
