package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The ticker look and feel's UI of tables.
 */
public class ColumnGridTableUI extends javax.swing.plaf.basic.BasicTableUI {

    public static ComponentUI createUI(JComponent c) {
        return new ColumnGridTableUI();
    }
}
