/*
 * Paints a 15x16 sort indicator: a small triangle pointing up or down, drawn first as a
 * translucent shadow pushed one pixel out and then in the dark shadow color, with an optional
 * one-based number to its right. A negative number draws no digit, and 0 shows as "1".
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
import javax.swing.UIManager;

/**
 * рисовальщик индикатора сортировки с номером
 */
public class NumberedArrowIcon implements Icon {
    private boolean up;
    private int number;

    public NumberedArrowIcon(boolean direction, int number) {
        this.up = direction;
        this.number = number;
    }

    public int getIconHeight() {
        return 16;
    }

    public int getIconWidth() {
        return 15;
    }

    public void paintIcon(Component component, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D)g;
        Point p1 = null;
        Point p2 = null;
        Point p3 = null;

        if (up) {
            p1 = new Point(x + 8, y + 5);
            p2 = new Point(x + 4, y + 11);
            p3 = new Point(x + 12, y + 11);
        }
        else {
            p1 = new Point(x + 8, y + 11);
            p2 = new Point(x + 4, y + 5);
            p3 = new Point(x + 12, y + 5);
        }

        Color shadow = UIManager.getColor("controlDkShadow");

        // тень, смещенная на пиксель
        p1.y += (up) ? -1 : 1;
        p2.x -= 1;

        // The shadow pass uses the brighter shadow color at alpha 96 of 255.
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
            g2d.drawString(String.valueOf(number + 1), p3.x + 4, y + metrics.getAscent());
        }
    }

    /**
     * Reads only p1's x and the y values of both points; the tip sits at p1, and the rows widen by
     * one pixel on each side every second row. E.g. the up arrow's main pass has p1.y = y+5 and
     * p2.y = y+11: height 6, rows y+5 to y+10 with half-widths 0,1,1,2,2,3. For a down arrow,
     * fix_y is lowered by one, so with p1.y = y+11 and p2.y = y+5 the rows run from y+10
     * (half-width 0) to y+5 (half-width 3).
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
