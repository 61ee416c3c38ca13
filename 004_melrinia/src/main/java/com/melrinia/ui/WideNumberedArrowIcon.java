/*
 * Paints a 20x16 variant of the numbered sort indicator: the same shadowed triangle, moved left
 * with its tip at x+5, and the one-based number drawn from x+11 through
 * SwingUtilities2.drawString. Negative numbers draw no digit, and when a digit is drawn the
 * component must be a JComponent because of the cast.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

import sun.swing.SwingUtilities2;

public class WideNumberedArrowIcon implements Icon {
    private boolean up;
    private int number;

    public WideNumberedArrowIcon(boolean direction, int number) {
        this.up = direction;
        this.number = number;
    }

    public int getIconHeight() {
        return 16;
    }

    public int getIconWidth() {
        return 20;
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D)g;
        Point p1 = null;
        Point p2 = null;
        Point p3 = null;

        if (up) {
            p1 = new Point(x + 5, y + 5);
            p2 = new Point(x + 1, y + 11);
            // Only p3's x is read, as the left edge of the number.
            p3 = new Point(x + 11, 0);
        }
        else {
            p1 = new Point(x + 5, y + 11);
            p2 = new Point(x + 1, y + 5);
            p3 = new Point(x + 11, 0);
        }

        Color shadow = UIManager.getColor("controlDkShadow");

        // тень, смещенная на пиксель
        p1.y += (up) ? -1 : 1;
        // In the shadow pass the tip sits one pixel further out, colored with the brighter shadow
        // at alpha 96.
        p2.x -= 1;

        Color c = shadow.brighter();
        g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 96));

        drawTriangle(g2d, p1, p2);

        //первый. самый черный
        p1.y += (up) ? 1 : -1;
        p2.x += 1;

        g2d.setColor(shadow);
        drawTriangle(g2d, p1, p2);

        // номер
        g2d.setColor(Color.black);
        if (number >= 0) {
            g2d.setFont(g2d.getFont().deriveFont(Font.PLAIN, 10));
            FontMetrics metrics = g2d.getFontMetrics();
            SwingUtilities2.drawString((JComponent)component, g2d, String.valueOf(number + 1), p3.x, y + metrics.getAscent());
        }
    }

    /**
     * The tip is at p1, and the rows widen by one pixel per side every second row. E.g. in the
     * down arrow's main pass p1.y = y+11 and p2.y = y+5, so height is 6 and fix_y is lowered to
     * y+4, giving rows y+10 (half-width 0) to y+5 (half-width 3).
     */
    private void drawTriangle(Graphics2D g, Point p1, Point p2) {
        int height = Math.abs(p1.y - p2.y);
        int width = 0;

        int fix_x = p1.x;
        int fix_y = Math.min(p1.y, p2.y);
        boolean upArrow = (p1.y < p2.y);

        if (upArrow) {
            for (int i = 0; i < height; i++) {
                width += (i % 2);
                g.drawLine(fix_x - width, fix_y + i, fix_x + width, fix_y + i);
            }
        }
        else {
            fix_y -= 1;
            for (int i = height; i > 0; i--) {
                width += (i % 2);
                g.drawLine(fix_x - width, fix_y + i, fix_x + width, fix_y + i);
            }
        }
    }
}
