package com.melrinia.ui;

import java.awt.Color;

import javax.swing.JCheckBoxMenuItem;

/**
 * ColumnMenu's check item for one table column: shows the column title and is checked while the
 * column is visible.
 */
class CheckItem extends JCheckBoxMenuItem {
    private final ActionInfo column;

    CheckItem(ActionInfo column) {
        super(column.getTitle(), column.isEnabled());
        this.column = column;
        this.setBackground(new Color(255, 255, 255));
        this.setBorder(null);
    }

    ActionInfo getColumn() {
        return column;
    }
}
