/*
 * Button with a column picker icon from the resource bundle, painted over a split gradient
 * background with a darker line along its bottom.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Button showing the column picker icon.
 */
public class ColumnPickerButton extends IconButton {

    public ColumnPickerButton() {
	super(BundleLoader.loadIcon(ColumnPickerButton.class, "rc/columnpicker.gif"));
    }

    public void paint(Graphics g) {
        Rectangle rect = getVisibleRect();
        SwingPainter.drawSplitGradient(g, rect, false);
        Color c = g.getColor();
        g.setColor(c.darker().darker());
        g.drawLine(rect.x, rect.height-1, rect.x+rect.width, rect.height-1);
        // The icon is painted last so it sits on top of the gradient.
        super.paint(g);
    }

}
