/*
 * Menu bar with a preferred height of 24 whose paint draws a toolbar border over its bounds, then
 * only its children.
 */
package com.melrinia.util;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JMenuBar;

public class MenuBarPanel
extends JMenuBar {
    public MenuBarPanel() {
        this.setPreferredSize(new Dimension(0, 24));
    }

    @Override
    public void paint(Graphics graphics) {
        SwingPainter.drawToolbarBorder(graphics, this.getBounds());
        super.paintChildren(graphics);
    }
}
