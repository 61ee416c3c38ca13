package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * ColumnMenu's item look: CustomMenuItemUI painting the check mark of CustomMenuItemUI.createIcon
 * for the item's checked state.
 */
class CheckItemUi extends CustomMenuItemUI {

    @Override
    protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon,
                                 Color background, Color foreground, int defaultTextIconGap) {
        if (menuItem != null) {
            checkIcon = CustomMenuItemUI.createIcon(menuItem.isSelected());
        }
        super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);
    }
}
