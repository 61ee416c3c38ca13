package com.melrinia.util;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * UI of the text field in an editable (autocomplete) combo box: the look and feel's text field,
 * registered under its own class ID.
 */
public class EditableComboBoxUI extends FormattedTextFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new EditableComboBoxUI();
    }
}
