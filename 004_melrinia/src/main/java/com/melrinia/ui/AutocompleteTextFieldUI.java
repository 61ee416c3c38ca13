package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The ticker look and feel's UI of the text field of an autocomplete combo box.
 */
public class AutocompleteTextFieldUI extends javax.swing.plaf.metal.MetalTextFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new AutocompleteTextFieldUI();
    }
}
