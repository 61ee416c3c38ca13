package com.melrinia.swing.table;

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
 * An implementation of <code>Icon</code> that draws a sort indicator. This icon is displayed with a
 * priority number (specifying its order in the sorting chain) aside.
 */
public class SortIcon implements Icon {
    private final boolean selected;
    private final boolean up;
    /**
     * Zero-based; it is shown as rank + 1, and a negative value hides the number.
     */
    private final int rank;   // ordinal number of the sort order in the model

    public SortIcon(boolean selected, boolean up, int rank) {
        this.selected = selected;
        this.up = up;
        this.rank = rank;
    }

    @Override
    public int getIconHeight() {
        // Fixed 24x16 size: the triangle uses about x 4..12 and the number is drawn from x + 16.
        return 16;
    }

    @Override
    public int getIconWidth() {
        return 24;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g;

        Point a = null, b = null, c1 = null;
        if (up) {
            a = new Point(x + 8, y + 5);
            b = new Point(x + 4, y + 11);
            c1 = new Point(x + 12, y + 11);
        } else {
            a = new Point(x + 8, y + 11);
            b = new Point(x + 4, y + 5);
            c1 = new Point(x + 12, y + 5);
        }
        // drawing a one-pixel-wide shadow under the sort triangle
        Color shadow = UIManager.getColor("controlDkShadow");
        // The shadow pass is shifted one pixel away from the base and to the left, then drawn at
        // 96/255 alpha.
        a.y += up ? -1 : 1;
        b.x -= 1;
        Color light = shadow.brighter();
        g2.setColor(new Color(light.getRed(), light.getGreen(), light.getBlue(), 96));
        fillTriangle(g2, a, b);
        // The shift is undone so the solid triangle covers the shadow except at its outer edge.
        a.y += up ? 1 : -1;
        b.x += 1;
        g2.setColor(shadow);
        fillTriangle(g2, a, b);

        // draw the priority number aside the triangle
        g2.setColor(Color.black);
        if (rank >= 0) {
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 10f));
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(String.valueOf(rank + 1), c1.x + 4, y + fm.getAscent());
        }
    }

    /**
     * Draws a solid triangle in the drawing context specified by <code>g2</code> with its apex at
     * <code>a</code>, widening towards the row of <code>b</code>.
     * @param g2 the Graphics context to draw in.
     * @param a the apex of the triangle.
     * @param b a point on the base of the triangle.
     */
    private void fillTriangle(Graphics2D g2, Point a, Point b) {
        // Only b's row is used; the half-width grows by 1 every second row, so a stroke of 6 gives
        // half-widths 0,1,1,2,2,3.
        int by = b.y;
        int stroke = Math.abs(a.y - by);
        int ax = a.x;
        int ay = Math.min(a.y, b.y);
        int penWidth = 0;

        if (a.y < by) {
            for (int i = 0; i < stroke; i++) {
                penWidth += i % 2;
                g2.drawLine(ax - penWidth, ay + i, ax + penWidth, ay + i);
            }
        } else {
            // For a downward triangle rows are drawn from the base upward, so the wide end lies at
            // the base.
            ay -= 1;
            for (int i = stroke; i > 0; i--) {
                penWidth += i % 2;
                g2.drawLine(ax - penWidth, ay + i, ax + penWidth, ay + i);
            }
        }
    }
}
