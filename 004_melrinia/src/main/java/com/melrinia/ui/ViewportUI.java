package com.melrinia.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicViewportUI;

/**
 * Viewport look of the ticker tables: the area below the last row takes the table's background.
 */
class ViewportUI extends BasicViewportUI {

    @Override
    public void update(Graphics g, JComponent c) {
        java.awt.Component view = ((JViewport) c).getView();
        g.setColor(view != null ? view.getBackground() : c.getBackground());
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        paint(g, c);
    }
}
