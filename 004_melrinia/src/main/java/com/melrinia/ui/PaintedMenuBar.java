/*
 * A 24 px tall menu bar that paints a toolbar-style border through SwingPainter and then only its
 * children, skipping JMenuBar's own painting.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JMenuBar;

/**
 * закрашенная полоса с границей
 */
public class PaintedMenuBar extends JMenuBar {
    public PaintedMenuBar() {
        setPreferredSize(new Dimension(0, 24));
    }

    public void paint(Graphics g) {
        SwingPainter.drawToolbarBorder(g, getBounds());

        super.paintChildren(g);
    }
}
