/*
 * Combo box look that lays out its parts with a BorderLayout and installs only the editor (when
 * editable) and the current-value pane.
 */
package com.melrinia.support;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Класс, изменяющий внешний вид выпадающего списка.
 */
public class BorderComboBoxUI extends BaseComboBoxUI {
    /**
     * The component argument is ignored, and each call returns a new instance.
     */
    public static ComponentUI createUI(JComponent component) {
        return new BorderComboBoxUI();
    }

    @Override
    protected LayoutManager createLayoutManager() {
        return new BorderLayout();
    }

    @Override
    protected void installComponents() {
        if (comboBox.isEditable()) {
            addEditor();
        }
        comboBox.add(currentValuePane);
    }
}
