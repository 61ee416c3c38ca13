package com.melrinia.ui;

/**
 * A text component built of parts rather than one JTextComponent: GuiHelper sets, clears and
 * locks its text through these members.
 */
public interface CompositeTextField {
    void setText(String text);

    void setEditable(boolean editable);
}
