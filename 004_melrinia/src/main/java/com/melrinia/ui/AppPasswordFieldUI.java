package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The ticker look and feel's UI of password fields.
 */
public class AppPasswordFieldUI extends javax.swing.plaf.basic.BasicPasswordFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new AppPasswordFieldUI();
    }
}
