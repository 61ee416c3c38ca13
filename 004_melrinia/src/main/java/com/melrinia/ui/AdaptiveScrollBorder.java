/*
 * Picks a border for a scroll pane from the kind of component shown in its viewport. Text
 * components get a ScrollPaneBorder2, tables get the Metal scroll-pane border, and anything else
 * gets a margin border. The three delegate borders are static and shared by every instance, so
 * painting and insets calls keep no per-instance state.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.Serializable;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.text.JTextComponent;

/**
 * Provides appropriate border according to viewed component.
 *
 */
public class AdaptiveScrollBorder implements Serializable, Border, UIResource {
    //~ Static fields/initializers ---------------------------------------------

    private static ScrollPaneBorder2 textScrollBorder = new ScrollPaneBorder2();

    private static BasicBorders.MarginBorder defaultBorder = new BasicBorders.MarginBorder();

    private static MetalBorders.ScrollPaneBorder tableScrollBorder = new MetalBorders.ScrollPaneBorder();

    //~ Methods ----------------------------------------------------------------

    /**
     * Inherited method.
     */
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width,
        int height) {
        // Components that are not scroll panes get no painting at all, although computeInsets
        // still gives them the margin border's insets.
        if (c instanceof JScrollPane) {
            Component view = ((JScrollPane) c).getViewport().getView();

            if (view instanceof JTextComponent) {
                textScrollBorder.paintBorder(c, g, x, y, width, height);
            } else if (view instanceof JTable) {
                tableScrollBorder.paintBorder(c, g, x, y, width, height);
            } else {
                defaultBorder.paintBorder(c, g, x, y, width, height);
            }
        }
    }

    /**
     * Inherited method.
     */
    @Override
    public Insets getBorderInsets(Component c) {
        // A fresh Insets is passed so the margin border fills a new object rather than one the
        // caller keeps.
        return computeInsets(c, new Insets(0, 0, 0, 0));
    }

    /**
     * Computes insets according to the component viewed by the scroll pane.
     *
     * @param   c       bordered component.
     * @param   insets  insets used for the default border.
     *
     * @return  border insets.
     */
    public Insets computeInsets(Component c, Insets insets) {
        if (c instanceof JScrollPane) {
            Component view = ((JScrollPane) c).getViewport().getView();

            if (view instanceof JTextComponent) {
                return textScrollBorder.getBorderInsets(c);
            } else if (view instanceof JTable) {
                // Tables get fixed insets of one pixel at top and left and two at bottom and
                // right, instead of the Metal border's own getBorderInsets.
                return new Insets(1, 1, 2, 2);
            }
        }

        return defaultBorder.getBorderInsets(c, insets);
    }

    /**
     * Inherited method.
     */
    @Override
    public boolean isBorderOpaque() {
        // Reports opaque for every delegate, the margin border included.
        return true;
    }
}
