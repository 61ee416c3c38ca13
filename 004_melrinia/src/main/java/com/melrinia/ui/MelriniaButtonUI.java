package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The ticker look and feel's UI of buttons.
 */
public class MelriniaButtonUI extends javax.swing.plaf.metal.MetalButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new MelriniaButtonUI();
    }
}
