/*
 * Combo box editor whose text field uses FocusTextFieldUI. The superclass constructor calls
 * createEditorComponent to build the field, and the constructor here then wraps that field in a
 * focus border outside a margin border.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Combo box editor with a styled border and text field UI.
 */
public class StyledComboBoxEditor extends BasicComboBoxEditor {
    public StyledComboBoxEditor() {
        super();
        Component editor = getEditorComponent();
        if (editor instanceof JTextField) {
            ((JTextField)editor).setBorder(
                    new CompoundBorder(new FocusBorder(),
                            new BasicBorders.MarginBorder()));
        }
    }

    protected JTextField createEditorComponent() {
        JTextField c = super.createEditorComponent();
        c.setUI(new FocusTextFieldUI());
        return c;
    }
}
