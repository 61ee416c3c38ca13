package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The ticker look and feel's UI of separators.
 */
public class SeparatorUI extends javax.swing.plaf.metal.MetalSeparatorUI {

    public static ComponentUI createUI(JComponent c) {
        return new SeparatorUI();
    }
}
