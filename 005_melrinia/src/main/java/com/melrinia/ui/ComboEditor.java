/*
 * Combo box editor whose text field gets an EditableComboBoxUI. With the no-argument constructor,
 * the field also gets a focus border wrapped around a margin border.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import com.melrinia.util.EditableComboBoxUI;

public class ComboEditor extends BasicComboBoxEditor
{
    public ComboEditor()
    {
        // The superclass constructor has already built the field through createEditorComponent, so
        // the field has the custom UI by now. The instanceof check skips the border when the
        // component is not a JTextField.
        Component editor = getEditorComponent();
        if(editor instanceof JTextField)
        {
            JTextField textField = (JTextField)editor;
            Border outBorder = new FocusBorder2();
            Border inBorder = new BasicBorders.MarginBorder();
            textField.setBorder(new CompoundBorder(outBorder, inBorder));
        }
    }

    /**
     * The given text field is the editor as it is: no border or UI is put on it.
     */
    public ComboEditor(JTextField editor)
    {
        this.editor = editor;
    }

    protected JTextField createEditorComponent()
    {
        JTextField result = super.createEditorComponent();
        result.setUI(new EditableComboBoxUI());
        return result;
    }
}
