/*
 * Border for scroll panes that paints the focus border as if it belonged to the view inside the
 * viewport.
 */
package com.melrinia.util;

import com.melrinia.ui.FocusBorder2;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.plaf.UIResource;

public class ScrollPaneBorder extends FocusBorder2 implements UIResource {

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // The view, not the scroll pane, is passed, so the view's focus state drives the painting.
        // A component that is not a JScrollPane fails the cast.
        super.paintBorder(((JScrollPane) c).getViewport().getView(), g, x, y, w, h);
    }
}
