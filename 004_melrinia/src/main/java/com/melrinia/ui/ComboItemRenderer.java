/*
 * Renders combo box items with small horizontal padding. For the value shown in the closed combo
 * itself, it paints an overlay in the cell's background colour at alpha 200 of 255 after the
 * normal label painting. The flag set while rendering is read later by paint, so for a given cell
 * the two must run in that order.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Combo box renderer that paints a translucent background strip over the
 * cell showing the selected value.
 */
public class ComboItemRenderer extends BasicComboBoxRenderer {

    private static Border ITEM_BORDER = new EmptyBorder(1, 3, 1, 3);
    private boolean isDisplayCell;

    /**
     * Creates a new ComboItemRenderer object.
     */
    public ComboItemRenderer() {
        setBorder(ITEM_BORDER);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
        // The renderer is reused for every cell, so the flag is reset on each call; Swing passes
        // index -1 for the combo's own display area.
        isDisplayCell = false;

        if (index == -1) {
            isDisplayCell = true;
        }

        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (isDisplayCell) {
            Color bg = getBackground();
            SwingPainter.paintTitleBar(this, g,
                new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 200), 0);
        }
    }
}
