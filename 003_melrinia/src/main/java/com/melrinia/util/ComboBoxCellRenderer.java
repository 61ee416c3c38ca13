/*
 * Combo box renderer with small side padding that, when drawing the box's own display area rather
 * than a popup row, overlays a title-bar style fill in a translucent version of the background.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ComboBoxCellRenderer extends BasicComboBoxRenderer {
    private static Border emptyBorder = new EmptyBorder(1, 3, 1, 3);
    private boolean placeholder;

    public ComboBoxCellRenderer() {
        setBorder(emptyBorder);
    }

    public Component getListCellRendererComponent(JList list, Object obj, int index, boolean selected, boolean focused) {
        // The same renderer draws every cell, so the flag is reset on each call.
        placeholder = false;
        // Swing passes index -1 when rendering the selected value inside the closed combo box.
        if (index == -1) {
            placeholder = true;
        }
        return super.getListCellRendererComponent(list, obj, index, selected, focused);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (placeholder) {
            Color clr = getBackground();
            // Keeps the colour but sets alpha 200 of 255, letting the text beneath show through.
            clr = new Color(clr.getRed(), clr.getGreen(), clr.getBlue(), 200);
            SwingPainter.paintTitleBar(this, g, clr, 0);
        }
    }
}
