/*
 * Static painting helpers for borders, focus rings, frames, arrows, separators, icons and
 * backgrounds, plus icon loading from class path resources and string drawing. Gradients go
 * through fillGradient, which takes packed RGB ints and a SwingConstants direction; fillColorRamp
 * is the exception and draws its own lines. Several methods paint on a copy from g.create() and
 * dispose it, so their color, stroke and translation stay off the caller's Graphics.
 * drawExpandIcon, paintTextFieldBackground and the toolbar, table header and tab border methods
 * set colors on the caller's Graphics directly. The only shared state is a lazily looked-up
 * reflective Method.
 */
package com.melrinia.util;

import com.melrinia.awtx.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.JTextComponent;

public final class SwingPainter implements SwingConstants {

    /**
     * Stays null until a lookup in drawUnderlinedString succeeds; a failed lookup leaves it null,
     * so the lookup is tried again on the next call.
     */
    private static Method drawStringMethod;

    private SwingPainter() {
        super();
    }

    /**
     * Draws a shadow outline one pixel inside rect, with each line stopping two pixels from the
     * corners. For example, a 10x6 rect gets a top line at y 1 from x 2 to 7 and a bottom line at
     * y 4.
     */
    public static void drawBevelBorder(Graphics g, Rectangle rect, boolean pressed) {
        Graphics2D g2 = (Graphics2D) g.create();

        int x = rect.x;
        int y = rect.y;
        int w = rect.width;
        int h = rect.height;

        // This draws on a copy of the caller's Graphics, so the translation to rect.x and rect.y
        // does not persist after the call.
        g2.translate(x, y);

        g2.setColor(MelriniaLookAndFeel.getControlShadow());
        Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2.setStroke(stroke);

        g2.drawLine(2, 1, w - 3, 1);
        g2.drawLine(1, 2, 1, h - 3);
        g2.drawLine(2, h - 2, w - 3, h - 2);
        g2.drawLine(w - 2, 2, w - 2, h - 3);

        // Pressed adds dark lines one pixel further in along the top and left.
        if (pressed) {
            g2.setColor(MelriniaLookAndFeel.getControlDarkShadow());

            g2.drawLine(2, 2, w - 3, 2);
            g2.drawLine(2, 2, 2, h - 3);
        }
        g2.dispose();
    }

    /**
     * Color(int) treats the value as opaque RGB, so the leading FF byte has no effect.
     */
    public static final Color normalBorderColor = new Color(0xFF515151);
    public static final Color selectedBorderColor = new Color(0xFF618EDA);

    /**
     * Draws three concentric rounded outlines, each one pixel inside the last: a faint ring with
     * alpha 80 and arc 7, a ring with alpha 200 and arc 6, and an opaque ring with arc 2. When
     * hasError is true it picks the blue colors; otherwise it picks the red ones.
     */
    public static void drawFocusRing(final Graphics g, Rectangle rect, boolean hasError) {

        Graphics2D g2 = (Graphics2D) g.create();

        int x = rect.x;
        int y = rect.y;
        int w = rect.width;
        int h = rect.height;

        g2.translate(x, y);

        // The translate applies to a copy of the caller's Graphics, so the caller's Graphics is
        // not shifted by rect.x and rect.y after this returns.
        g2.setColor((hasError ? new Color(150, 188, 224, 80) : new Color(223, 118, 118, 80)));
        // Width and height drop by one so the outer outline's right and bottom edges stay inside
        // rect; for example, a 20x10 rect is outlined as 19x9 from 0,0.
        x = y = 0;
        w--;
        h--;
        int arc = 7;
        RoundRectangle2D rrSh = new RoundRectangle2D.Float(x, y, w - 1, h - 1, arc, arc);
        // This replaces the size passed to the constructor, so the outer ring uses the reduced w
        // and h.
        rrSh.setRoundRect(x, y, w, h, arc, arc);
        g2.draw(rrSh);

        g2.setColor((hasError ? new Color(134, 174, 213, 200) : new Color(214, 103, 103, 200)));
        RoundRectangle2D rrM = insetRoundRect(rrSh, 1, 6);
        g2.draw(rrM);

        g2.setColor((hasError ? new Color(150, 188, 224) : new Color(223, 118, 118)));
        RoundRectangle2D rr = insetRoundRect(rrM, 1, 2);
        g2.draw(rr);
        g2.dispose();

    }

    /**
     * Moves each side in by insetSize, so width and height shrink by twice that; the arc is
     * replaced rather than scaled. For example, 0,0,19,9 inset by 1 gives 1,1,17,7.
     */
    private static RoundRectangle2D insetRoundRect(final RoundRectangle2D rr, final int insetSize, final int arc) {
        return new RoundRectangle2D.Double(rr.getX() + insetSize, rr.getY() + insetSize, rr.getWidth() - 2 * insetSize,
                rr.getHeight() - 2 * insetSize, arc, arc);
    }

    /**
     * Fills the margins of bounds in color, then outlines bounds in the selected or normal border
     * color.
     */
    public static void drawRoundedFrame(Graphics g, Rectangle bounds, boolean selected, Insets borderBounds, Color color) {

        final Graphics2D g2d = (Graphics2D) g.create();
        try {

            g2d.setColor(color);
            fillMargins(g2d, bounds, borderBounds);

            if (selected) {
                g2d.setColor(selectedBorderColor);
            } else {
                g2d.setColor(normalBorderColor);
            }
            // For example, 40x16 gets arc 4 because its height is not above 16.
            int roundArc = ((bounds.width > 16) && (bounds.height > 16)) ? 8 : 4;
            g2d.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, roundArc, roundArc);

        } finally {
            g2d.dispose();
        }
    }

    public static void fillGradient(Graphics g, Rectangle bounds, int color1, int color2, int direction) {
        fillGradient(g, bounds, color1, color2, direction, false);
    }

    /**
     * Fills all of bounds from color1 at the left or top edge to color2 at the opposite edge. EAST
     * and WEST both run left to right; any other direction, such as the 0 several callers pass,
     * runs top to bottom. With alpha true, the top byte of each int is its alpha.
     */
    public static void fillGradient(Graphics g, Rectangle bounds, int color1, int color2, int direction, boolean alpha) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            GradientPaint gp;
            boolean horizontal = direction == EAST || direction == WEST;
            if (horizontal)
                gp = new GradientPaint(bounds.x, bounds.y, new Color(color1, alpha), bounds.x + bounds.width, bounds.y,
                        new Color(color2, alpha));
            else
                gp = new GradientPaint(bounds.x, bounds.y, new Color(color1, alpha), bounds.x, bounds.y + bounds.height,
                        new Color(color2, alpha));
            g2d.setPaint(gp);
            g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Replaces red, green and blue by their truncated average and keeps the alpha byte; for
     * example, 0xFF336699 averages (51+102+153)/3 = 102, giving 0xFF666666.
     */
    public static int toGrayscale(int color) {
        int alpha, c0;
        alpha = (color & 0xFF000000);
        c0 = ((color >> 16) & 255) + ((color >> 8) & 255) + (color & 255);
        c0 /= 3;
        color = alpha | c0 << 16 | c0 << 8 | c0;
        return color;
    }

    public static void drawArrow(Graphics g, Rectangle bounds, boolean three, int direction, Color c1, Color c2, Color c3) {
        drawArrow(g, bounds, three, direction, c1, c2, c3, true, null);
    }

    /**
     * Draws a dark gray triangle of four rows pointing in direction. When drawSh is set, it adds a
     * base-width line two pixels past the base. An unknown direction draws nothing.
     */
    public static void drawArrow(Graphics g, Rectangle bounds, boolean three, int direction, Color c1, Color c2, Color c3,
            boolean drawSh, Insets borderBounds) {
        if (borderBounds == null) {
            borderBounds = new Insets(0, 0, 0, 0);
        }
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setColor(Color.DARK_GRAY);
            int x, y;
            // Each center is half of size minus origin, shifted by half the inset difference; for
            // example, bounds 0,0,15,15 without insets gives x = y = 7.
            x = (bounds.width - bounds.x + borderBounds.left - borderBounds.right) / 2;
            y = (bounds.height - bounds.y + borderBounds.top - borderBounds.bottom) / 2;
            switch (direction) {
            case NORTH:
                int cy = bounds.y + 4 - borderBounds.top;
                g2d.drawLine(x, cy, x, cy);
                g2d.drawLine(x - 1, cy + 1, x + 1, cy + 1);
                g2d.drawLine(x - 2, cy + 2, x + 2, cy + 2);
                g2d.drawLine(x - 3, cy + 3, x + 3, cy + 3);
                if (drawSh) {
                    g2d.drawLine(x - 3, cy + 5, x + 3, cy + 5);
                }
                break;
            case WEST:
                int cx = bounds.x + 4 - borderBounds.left;
                if (drawSh) {
                    g2d.drawLine(cx + 5, y - 3, cx + 5, y + 3);
                }
                g2d.drawLine(cx + 3, y - 3, cx + 3, y + 3);
                g2d.drawLine(cx + 2, y - 2, cx + 2, y + 2);
                g2d.drawLine(cx + 1, y - 1, cx + 1, y + 1);
                g2d.drawLine(cx, y, cx, y);
                break;
            case EAST:
                // EAST and SOUTH count back from width or height alone, without bounds.x or
                // bounds.y, and add the inset.
                cx = bounds.width - 4 + borderBounds.right;
                if (drawSh) {
                    g2d.drawLine(cx - 5, y - 3, cx - 5, y + 3);
                }
                g2d.drawLine(cx - 3, y - 3, cx - 3, y + 3);
                g2d.drawLine(cx - 2, y - 2, cx - 2, y + 2);
                g2d.drawLine(cx - 1, y - 1, cx - 1, y + 1);
                g2d.drawLine(cx, y, cx, y);
                break;
            case SOUTH:
                cy = bounds.height - 4 + borderBounds.bottom;
                if (drawSh) {
                    g2d.drawLine(x - 3, cy - 5, x + 3, cy - 5);
                }
                g2d.drawLine(x - 3, cy - 3, x + 3, cy - 3);
                g2d.drawLine(x - 2, cy - 2, x + 2, cy - 2);
                g2d.drawLine(x - 1, cy - 1, x + 1, cy - 1);
                g2d.drawLine(x, cy, x, cy);
                break;
            }
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Fills the inside of rect with a blue gradient and overlays a lighter one on the leading
     * half. It then draws the outline as four lines stopping one pixel short of each corner.
     */
    public static void drawButtonBorder(Graphics g, Rectangle rect, int orientation, boolean hasError) {

        Graphics2D g2d = (Graphics2D) g.create();
        try {
            Rectangle bounds = new Rectangle(rect);
            bounds.x++;
            bounds.y++;
            bounds.width -= 2;
            bounds.height -= 2;

            // VERTICAL picks WEST, so the gradients run left to right; any other orientation runs
            // them top to bottom.
            int direction = orientation == SwingConstants.VERTICAL ? SwingConstants.WEST : SwingConstants.NORTH;

            // If either side of rect is 2 or less, there is no inside, so nothing is drawn,
            // including the outline.
            if (bounds.width > 0 && bounds.height > 0) {
                fillGradient(g2d, bounds, 0xFF517FD5, 0xFFA6DDFA, direction);
                // For example, a 40x20 inside at 1,1 becomes 37x11 at 2,1. An orientation that is
                // neither HORIZONTAL nor VERTICAL keeps the whole inside.
                if (orientation == SwingConstants.HORIZONTAL) {
                    bounds.x++;
                    bounds.width -= 3;
                    bounds.height /= 2;
                    bounds.height++;
                }

                if (orientation == SwingConstants.VERTICAL) {
                    bounds.y++;
                    bounds.height -= 3;
                    bounds.width /= 2;
                    bounds.width++;
                }

                fillGradient(g2d, bounds, 0xFFFFFF, 0xFFB4D2F1, direction);
                g2d.setColor(hasError ? new Color(81, 134, 183) : new Color(167, 167, 167));
                g2d.drawLine(rect.x + 1, rect.y, rect.x + rect.width - 2, rect.y);
                g2d.drawLine(rect.x, rect.y + 1, rect.x, rect.y + rect.height - 2);
                g2d.drawLine(rect.x + 1, rect.y + rect.height - 1, rect.x + rect.width - 2, rect.y + rect.height - 1);
                g2d.drawLine(rect.x + rect.width - 1, rect.y + 1, rect.x + rect.width - 1, rect.y + rect.height - 2);
            }
        } finally {
            g2d.dispose();
        }
    }

    // Draws a line-by-line ramp between the two colors, converted to grayscale.
    public static void fillColorRamp(Graphics g, Rectangle rect, int color1, int color2, int direction) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            // EAST and SOUTH swap the endpoints, so the ramp starts from color2 at the left or
            // top.
            int dir = 1;
            if (direction == EAST || direction == SOUTH) {
                dir = -1;
            }
            int s = dir == 1 ? color1 : color2;
            int e = dir == -1 ? color1 : color2;
            int s1 = s >> 16 & 0xFF;
            int s2 = s >> 8 & 0xFF;
            int s3 = s & 0xFF;
            int e1 = e >> 16 & 0xFF;
            int e2 = e >> 8 & 0xFF;
            int e3 = e & 0xFF;
            boolean horiz = direction == EAST || direction == WEST;
            int len = horiz ? rect.width : rect.height;
            // Each line is interpolated from the full color difference, so a ramp longer than the
            // color difference still changes gradually; a zero length draws nothing.
            int ds = e1 - s1;
            int dg = e2 - s2;
            int db = e3 - s3;
            int i = horiz ? rect.x : rect.y;
            int first = i;
            int count = len;
            len = horiz ? rect.x + rect.width : rect.y + rect.height;
            for (; i < len; i++) {
                // k runs from 1 to count, so the first line is already one step past the start and
                // the last line reaches the end color. For example, a count of 4 from 0 to 100
                // gives 25, 50, 75 and 100.
                int k = i - first + 1;
                int c = 0xFF000000 | (s1 + ds * k / count) << 16 | (s2 + dg * k / count) << 8
                        | (s3 + db * k / count);
                c = toGrayscale(c);
                g2d.setColor(new Color(c));
                if (horiz) {
                    g2d.drawLine(i, rect.y, i, rect.y + rect.height);
                } else {
                    g2d.drawLine(rect.x, i, rect.x + rect.width, i);
                }
            }
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Paints with g's current paint straight onto g: the top and bottom bands are as tall as their
     * insets, and the left and right bands are as wide as theirs.
     */
    public static void fillMargins(Graphics2D g, Rectangle bounds, Insets margins) {
        // Fill Margins
        // top margin
        g.fill(new Rectangle(bounds.x, bounds.y, bounds.width, margins.top));
        // bottom margin
        g.fill(new Rectangle(bounds.x, bounds.y + bounds.height - margins.bottom, bounds.width, bounds.height));
        // left margin
        g.fill(new Rectangle(bounds.x, bounds.y, margins.left, bounds.height));
        // right margin
        g.fill(new Rectangle(bounds.x + bounds.width - margins.right, bounds.y, bounds.width, bounds.height));
    }

    /**
     * Draws a one-pixel line at the Graphics origin, not at bounds.x, then two stacked half-height
     * gradients starting one pixel right of bounds.x.
     */
    public static void drawVerticalSeparator(Graphics g, Rectangle bounds, boolean hover) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            bounds = new Rectangle(bounds);
            if (bounds.width > 0 && bounds.height > 0) {
                g2d.setColor(hover ? Theme.getInstance().separatorHoverColor : Theme.getInstance().separatorColor);
                g2d.drawLine(0, 0, 0, bounds.height);
                bounds.x++;
                bounds.height /= 2;
                if (hover) {
                    fillGradient(g2d, bounds, 0xFFFFFF, 0x9FD5FF, 0);
                    // For example, with bounds.y 0 and height 30, the halves cover y 0 to 15 and
                    // 15 to 30.
                    bounds.y = bounds.height;
                    fillGradient(g2d, bounds, 0x7DC5FC, 0xBAE2FF, 0);
                } else {
                    fillGradient(g2d, bounds, 0xFFFFFF, 0xE2E2E2, 0);
                    bounds.y = bounds.height;
                    fillGradient(g2d, bounds, 0xDADADA, 0xFAFAFA, 0);
                }
            }
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Centers an 8-pixel square in bounds and draws a horizontal bar, plus a vertical bar forming
     * a plus sign when collapsed; g is left colored c2. For example, bounds 0,0,20,16 puts the
     * square at 6,4.
     */
    public static void drawExpandIcon(Graphics g, Rectangle bounds, boolean collapsed, Color c1, Color c2) {
        int size = 8;
        int x = bounds.x + (bounds.width - size) / 2;
        int y = bounds.y + (bounds.height - size) / 2;
        Rectangle rect = new Rectangle(x, y, size, size);
        g.setColor(c1);
        g.drawRect(rect.x, rect.y, rect.width, rect.height);

        g.setColor(c2);
        g.drawLine(rect.x + 2, rect.y + rect.height / 2, rect.x + rect.width - 2, rect.y + rect.height / 2);
        if (collapsed) {
            g.drawLine(rect.x + rect.width / 2, rect.y + 2, rect.x + rect.width / 2, rect.y + rect.height - 2);
        }
    }

    public static ImageIcon loadIcon(String name) {

        String className = SwingPainter.class.getName();
        // The resource path is the package of this class with dots turned into slashes. For
        // example, "x.png" becomes "com/melrinia/util/x.png".
        String resourceLoc = className.substring(0, className.lastIndexOf('.')).replaceAll("\\.", "/").concat("/")
                .concat(name);
        return loadIcon(SwingPainter.class, resourceLoc);
    }

    /**
     * Reads the resource one byte at a time into memory and builds the icon from those bytes. A
     * missing resource or any failure prints a stack trace and returns null, so callers must
     * handle null.
     */
    public static ImageIcon loadIcon(Class resourceOwner, String resourceLocation) {

        ImageIcon icon = null;
        InputStream iconStream = null;
        ByteArrayOutputStream iconBytes = null;
        try {

            iconStream = resourceOwner.getClassLoader().getResourceAsStream(resourceLocation);

            if (iconStream == null) {

                throw new IOException("No resource found for " + resourceLocation);
            }

            iconBytes = new ByteArrayOutputStream();
            int bInt = 0;
            while ((bInt = iconStream.read()) >= 0) {

                iconBytes.write(bInt);
            }

            iconStream.close();

            icon = new ImageIcon(iconBytes.toByteArray());

        } catch (Exception e) {

            e.printStackTrace();
        }

        return icon;
    }

    /**
     * Paints the lower half and then the upper half plus one row over it. For example, height 20
     * paints rows 10 to 19, then rows 0 to 10. The enabled state picks the blue colors; otherwise
     * it picks grays.
     */
    public static void drawSplitGradient(Graphics g, Rectangle bounds, boolean enabled) {
        int[] colors = null;
        if (enabled) {
            colors = new int[] { 0xC3DCFF, 0xE3F3FF, 0xFFFFFF, 0xD3E6FF };
        } else {
            colors = new int[] { 0xDBDBDB, 0xF9F9F9, 0xFFFFFF, 0xDEDEDE };
        }
        Rectangle r = new Rectangle(bounds);
        r.height /= 2;
        r.y += r.height;
        fillGradient(g, r, colors[0], colors[1], NORTH);

        r = new Rectangle(bounds);
        r.height /= 2;
        r.height++;
        fillGradient(g, r, colors[2], colors[3], NORTH);
    }

    /**
     * Calls sun.swing.SwingUtilities2.drawString by reflection. If the class or method is missing
     * or the call throws, it falls back to BasicGraphicsUtils with index -1, which underlines
     * nothing.
     */
    public static void drawUnderlinedString(JComponent c, Graphics g, String str, int x, int y) {
        if ((str == null) || (str.length() == 0)) {
            return;
        }
        try {
            if (drawStringMethod == null) {
                Class clazz = Class.forName("sun.swing.SwingUtilities2");
                drawStringMethod = clazz.getMethod("drawString", new Class[] { JComponent.class,
                        Graphics.class, String.class, int.class, int.class });
            }
            drawStringMethod.invoke(null, new Object[] { c, g, str, new Integer(x), new Integer(y) });
        } catch (Throwable t) {
            // fall back to the basic painter when the internal helper is unavailable
            BasicGraphicsUtils.drawStringUnderlineCharAt(g, str, -1, x, y);
        }
    }

    /**
     * Paints a 5-pixel gradient strip across the top of the inner area, then fills the area below
     * it. An enabled, editable field gets a light gray to white strip and a white fill. Otherwise
     * the strip fades from bgColor darkened by 10 per channel to bgColor.
     */
    public static void paintTextFieldBackground(JTextComponent c, Graphics g,
            Color bgColor, Insets margin) {
        int roundw = 5;
        int roundh = 5;
        // Each inset is reduced by one so the paint reaches one pixel nearer the border.
        if (margin == null) {
            margin = c.getInsets();
            margin.left--;
            margin.right--;
            margin.top--;
            margin.bottom--;
        }
        Rectangle r = new Rectangle(margin.left, margin.top,
                c.getWidth() - margin.left - margin.right, roundw);
        if (c.isEnabled() && c.isEditable()) {
            fillGradient(g, r,
                    new Color(230, 230, 230).getRGB(),
                    Color.WHITE.getRGB(), 0);
            // In the disabled branch the fill color is the background color.
            g.setColor(Color.WHITE);
        } else {
            fillGradient(g, r,
                    new Color(clampNonNegative(bgColor.getRed() - 10), clampNonNegative(bgColor.getGreen() - 10),
                            clampNonNegative(bgColor.getBlue() - 10))
                            .getRGB(),
                    bgColor.getRGB(), 0);
            g.setColor(bgColor);
        }
        r.y += roundh;
        // For example, height 24 with top and bottom margins of 2 gives a strip on rows 2 to 6 and
        // a 15-row fill from row 7.
        r.height = c.getHeight() - margin.top - margin.bottom - roundh;
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    /**
     * Paints a 5-pixel band at y across the component. It fades from bgColor darkened by 25 per
     * channel, keeping bgColor's alpha, to a fully transparent bgColor.
     */
    public static void paintTitleBar(Component c, Graphics g, Color bgColor, int y) {
        int height = 5;
        int cw = c.getWidth();
        int cg = clampNonNegative(bgColor.getRed() - 25);
        int cb = clampNonNegative(bgColor.getGreen() - 25);
        int cr = clampNonNegative(bgColor.getBlue() - 25);
        Color bg1 = new Color(cg, cb, cr, bgColor.getAlpha());
        Color bg2 = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 0);
        fillGradient(g, new Rectangle(0, y, cw, height), bg1.getRGB(), bg2.getRGB(), 0, true);
    }

    /**
     * Keeps a darkened channel from going negative, which the Color constructor would reject with
     * IllegalArgumentException.
     */
    private static int clampNonNegative(int value) {
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Draws the white top line and gray bottom line from x 0 rather than rect.x, and leaves g's
     * color black.
     */
    public static void drawToolbarBorder(Graphics g, Rectangle rect) {
        fillGradient(g, rect, 0xEEEEEE, 0xFDFDFD, 0);
        g.setColor(Color.WHITE);
        g.drawLine(0, 0, rect.width, 0);
        g.setColor(new Color(210, 210, 210));
        g.drawLine(0, rect.height - 1, rect.width, rect.height - 1);
        g.setColor(Color.BLACK);
    }

    /**
     * Layers edge lines over a blue gradient: a dark top line with a light one under it, and a
     * light line above a darker bottom line. When drawLeft is set, it also draws inner and outer
     * lines on both sides.
     */
    public static void drawTableHeaderBorder(Graphics g, Rectangle rect, boolean drawLeft) {
        fillGradient(g, rect, 0xCFE7FC, 0xB3DAFE, 0);
        g.setColor(new Color(0x65A1DC));
        g.drawLine(rect.x, rect.y, rect.x + rect.width - 1, rect.y);
        g.setColor(new Color(0xE1EEFA));
        g.drawLine(rect.x, rect.y + 1, rect.x + rect.width - 1, rect.y + 1);
        g.setColor(new Color(0xCFE5FC));
        g.drawLine(rect.x, rect.y + rect.height - 2, rect.x + rect.width, rect.y + rect.height - 2);
        if (drawLeft) {
            g.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, rect.y + rect.height - 2);
            g.drawLine(rect.x + rect.width - 2, rect.y + 1, rect.x + rect.width - 2, rect.y + rect.height - 2);
        }
        g.setColor(new Color(0x73B9FC));
        g.drawLine(rect.x, rect.y + rect.height - 1, rect.x + rect.width, rect.y + rect.height - 1);
        if (drawLeft) {
            g.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height - 1);
            g.drawLine(rect.x + rect.width - 1, rect.y, rect.x + rect.width - 1, rect.y + rect.height - 1);
        }
    }

    /**
     * Draws a top line in the edge color matching selected, with a pale line under it. Only when
     * drawBot is set does it add two bottom lines, the last colored by selected.
     */
    public static void drawTabBorder(Graphics g, Rectangle rect, boolean selected, boolean drawBot) {
        if (selected) {
            fillGradient(g, rect, 0xD9EEFF, 0xBFE1FF, 0);
            g.setColor(new Color(0x73A8D8));
        } else {
            fillGradient(g, rect, 0xDFF0FF, 0xC6DEFF, 0);
            g.setColor(new Color(0xB4D2F1));
        }
        g.drawLine(rect.x, rect.y, rect.x + rect.width - 1, rect.y);
        g.setColor(new Color(0xE9F5FF));
        g.drawLine(rect.x, rect.y + 1, rect.x + rect.width - 1, rect.y + 1);
        g.setColor(new Color(0xD9EDFF));
        if (drawBot) {
            g.drawLine(rect.x, rect.y + rect.height - 2, rect.x + rect.width, rect.y + rect.height - 2);
            if (selected) {
                g.setColor(new Color(0x83C0F7));
            } else {
                g.setColor(new Color(0xB4D2F1));
            }
            g.drawLine(rect.x, rect.y + rect.height - 1, rect.x + rect.width, rect.y + rect.height - 1);
        }
    }
}
