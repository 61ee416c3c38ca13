/*
 * Draws a border for a scroll pane by passing the viewport's view component to the base border's
 * painting, and reports fixed 4-pixel insets on every side.
 */
package com.melrinia.util;

import com.melrinia.ui.BaseBorder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.plaf.UIResource;

public class TextBorder extends BaseBorder implements UIResource {

    protected static Insets DEFAULT_INSETS = new Insets(4, 4, 4, 4);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // The cast means this border only works on JScrollPane components; any other component
        // throws ClassCastException.
        JScrollPane scrollPane = (JScrollPane)c;
        JViewport vp = scrollPane.getViewport();
        int x1 = x;
        int y1 = y;
        int width = w;
        int height = h;
        // The base border paints using the inner view component but the outer pane's coordinates
        // and size.
        Component cc = vp.getView();
        super.paintBorder(cc, g, x1, y1, width, height);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return DEFAULT_INSETS;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // The values are copied into the caller's Insets, so the shared default instance is not
        // handed out here.
        insets.top = DEFAULT_INSETS.top;
        insets.left = DEFAULT_INSETS.left;
        insets.bottom = DEFAULT_INSETS.bottom;
        insets.right = DEFAULT_INSETS.right;
        return insets;
    }
}
