/*
 * Paints a two-pixel border. The outer ring takes the parent's background, or is blue when the
 * component has focus. The inner ring is light blue on focus, gray when enabled and light gray
 * when disabled. Both insets methods report 2 on every side, matching the two rings.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/**
 * Цветной прямоугольник в активном элементе
 */
public class FocusBorder extends AbstractBorder implements UIResource {
    public
    void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D gg = (Graphics2D) g;
        if (c.getParent() != null) {
            g.setColor(c.getParent().getBackground());
        }
        // With no parent, this ring uses whatever colour the Graphics already had.
        gg.drawRect(0, 0, width - 1, height - 1);
        if (c.isFocusOwner()) {
            gg.setColor(new Color(103, 176, 214));
            gg.drawRect(0, 0, width - 1, height - 1);
            gg.setColor(new Color(143, 216, 254));
        }
        else {
            if (c.isEnabled()) {
                gg.setColor(new Color(183, 183, 183));
            }
            else {
                gg.setColor(Color.LIGHT_GRAY);
            }
        }
        // For x and y of 0 and a 100 by 20 component, this ring spans pixels 1 to 98 across and 1
        // to 18 down, just inside the outer ring.
        gg.drawRect(x + 1, y + 1, width - x - 3, height - y - 3);
    }

    /**
     * Вычисляет инсеты для компонента
     */
    public 
    Insets getBorderInsets(Component c) {
        return new Insets(2, 2, 2, 2);
    }

    /**
     * Fills the passed Insets with the same 2-pixel insets as the other overload and returns it.
     */
    public Insets getBorderInsets(Component c, Insets i) {
        i.set(2, 2, 2, 2);
        return i;
    }
}
