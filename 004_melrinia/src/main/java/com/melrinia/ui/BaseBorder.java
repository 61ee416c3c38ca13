/*
 * Paints a component border as a thick rounded rectangle in the look-and-feel control color with a
 * bevel drawn over it, and reports fixed three-pixel insets on every side.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * BaseBorder is one of the several border types <code>AppLookAndFeel</code>
 * provides.
 */

public class BaseBorder extends AbstractBorder implements UIResource{
    /**
     * Static, so every BaseBorder reserves the same 3 pixels per side.
     */
    protected static Insets insets = new Insets(3,3,3,3);

    // Draws the rectangle within the insets of the component
    public void paintBorder(Component c, Graphics g,
                            int x, int y, int width, int height) {
	Graphics2D g2 = (Graphics2D)g;
	g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND,
				     BasicStroke.JOIN_ROUND));
	g2.setColor(AppLookAndFeel.getControl());
	// Offset by one and shrunk by two so the 3-pixel stroke sits inside the insets rather than
	// centred on the outer edge.
	g2.draw(new Rectangle(x+1, y+1, width-2, height-2));
	SwingPainter.drawBevelBorder(g, new Rectangle(x,y, width, height),
				    isBorderActive(c));
    }

    /**
     * Picks the bevel's active look; here that means the component is enabled, and subclasses may
     * override it.
     */
    protected boolean isBorderActive(Component c) {
        return c.isEnabled();
    }

    // Return the inset values for this border
    public Insets getBorderInsets(Component c) {
        return insets;
    }

    public Insets getBorderInsets(Component c, Insets borderInsets) {
        // Copies the values into the caller's object instead of handing out the shared instance.
        borderInsets.top = insets.top;
        borderInsets.left = insets.left;
        borderInsets.bottom = insets.bottom;
        borderInsets.right = insets.right;
        return borderInsets;
    }

}
