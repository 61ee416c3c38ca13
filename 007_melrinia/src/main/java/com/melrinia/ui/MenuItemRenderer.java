/*
 * Menu item UI bound to a MenuPanel; its paintText override has an empty body, so this UI draws no
 * item text.
 */
package com.melrinia.ui;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JMenuItem;

class MenuItemRenderer extends CustomMenuItemUI {
    final MenuPanel owner;

    MenuItemRenderer(MenuPanel menuPanel) {
        owner = menuPanel;
    }

    @Override
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
    }
}
