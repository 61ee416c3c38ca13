package com.melrinia.ui;

/**
 * A component whose value is an item or a text: GuiHelper.setComponentValue sets it either way,
 * and ComponentUtils.getComponentValue reads it as the ValueComponent it is.
 */
public interface ValueField extends ValueComponent {
    void setItem(ObservableItem item);

    void setValue(String value);
}
