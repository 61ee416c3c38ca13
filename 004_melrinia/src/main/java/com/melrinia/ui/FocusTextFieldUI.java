package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The ticker look and feel's UI of text fields.
 */
public class FocusTextFieldUI extends javax.swing.plaf.metal.MetalTextFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new FocusTextFieldUI();
    }
}
