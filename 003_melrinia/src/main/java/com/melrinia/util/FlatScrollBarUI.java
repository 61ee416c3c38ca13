/*
 * Paints scroll bars in a flat style. The track gets a light gray gradient fill, the thumb gets a
 * darker gray gradient in a rounded rectangle, and the bar is 10 pixels thick. Both arrow buttons
 * come from one creation method, so they are built the same way and never take focus. The
 * dividerVisible flag, set through setDividerVisible, is read at paint time: paintTrack then draws
 * a gray line along the track's leading edge, and paintThumb insets the thumb by one pixel so that
 * line stays visible.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

/**
 * Provides custom ScrollBar UI delegate.
 * 
 */
public class FlatScrollBarUI extends MetalScrollBarUI {
	

    /**
     * Allows scroller decorators to paint scrolledArea divider.
     */
    private boolean dividerVisible = false;

    /**
     * Each call returns a new delegate, so the divider flag belongs to one scroll bar and is not
     * shared between bars.
     */
    public static ComponentUI createUI(final JComponent c) {
        return new FlatScrollBarUI();
    }

    /**
     * Sets scroller divider visibility. Initial value is false (invisible).
     *
     * @param dividerVisible divider visibility
     */
    void setDividerVisible(boolean dividerVisible) {
        // The change shows only at the next paint; nothing in this method requests a repaint.
        this.dividerVisible = dividerVisible;
    }  // end of setDividerVisible

    
    @Override
    public void installUI(final JComponent pC) {
        super.installUI(pC);
    }

    /**
     * Creates the scroll button; the button does not take focus.
     */
    @Override
    protected JButton createDecreaseButton(final int orientation) {
        // The orientation argument is not passed on; the button receives this delegate as its
        // owner and is made non-focusable so clicking it leaves keyboard focus where it was.
        final JButton btn = new FlatArrowButton(this);
        btn.setFocusable(false);
        return btn;
    } // end of createDecreaseButton

    /** {@inheritDoc} */
    @Override
    protected JButton createIncreaseButton(final int orientation) {
        // The increase button goes through the same path, so it gets the same button class and the
        // same non-focusable setting.
        return createDecreaseButton(orientation);
    } // end of createIncreaseButton

    @Override
    protected void paintTrack(final Graphics g, final JComponent c, final Rectangle trackBounds) {
        final Graphics2D g2 = (Graphics2D) g;
        final boolean isVertical = ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL;
        final Color cLeft = new Color(0xF4F4F4), cRight = new Color(0xEDEDED);
        final float x = (float) trackBounds.getX(), y = (float) trackBounds.getY();
        final float width = (float) trackBounds.getWidth(), height = (float) trackBounds.getHeight();
        GradientPaint gpaint;
        // A vertical bar's gradient runs across its thickness, from x to the width value, and a
        // horizontal bar's runs from y to the height value. For example, a vertical track at x=0
        // with width 10 fades from F4F4F4 at its left edge to EDEDED at x=10.
        if (isVertical) gpaint = new GradientPaint(x, y, cLeft, width, y, cRight);
        else gpaint = new GradientPaint(x, y, cLeft, x, height, cRight);
        final Rectangle2D.Float r = new Rectangle2D.Float(x, y, width, height);
        g2.setPaint(gpaint);
        g2.fill(r);
        // The divider lies on the leading edge: a vertical line at x for a vertical bar, or a
        // horizontal line at y for a horizontal bar.
        if (dividerVisible) {
            g2.setColor(new Color(0xCECECE));
            if (isVertical) g2.drawLine((int) x, (int) y, (int) x, (int) height);
            else g2.drawLine((int) x, (int) y, (int) width, (int) y);
        }
    } // end of paintTrack

    @Override
    protected void paintThumb(final Graphics g, final JComponent c, final Rectangle thumbBounds) {
        final Graphics2D g2 = (Graphics2D) g;
        final boolean isVertical = ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL;
        // Antialiasing smooths the rounded thumb corners drawn below.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float x = (float) thumbBounds.getX(), y = (float) thumbBounds.getY();
        float width = (float) thumbBounds.getWidth(), height = (float) thumbBounds.getHeight();
        final Color cLeft = new Color(0xEAE9E9), cRight = new Color(0xB7B7B7);
        GradientPaint gpaint;
        if (isVertical) {
            // With the divider shown, the thumb moves one pixel away from the divider line and
            // loses one pixel of thickness so it does not cover the line. For example, a vertical
            // thumb at x=0 with width 10 becomes x=1 with width 9.
            if (dividerVisible) {
                x += 1;
                y += 0;
                width -= 1;
                height -= 0;
            }
            gpaint = new GradientPaint(x, y, cLeft, width, y, cRight);
        } else {
            if (dividerVisible) {
                x += 0;
                y += 1;
                width -= 0;
                height -= 1;
            }
            gpaint = new GradientPaint(x, y, cLeft, x, height, cRight);
        }
        // The arc is 10 by 10, the same as the 10-pixel thickness set in getPreferredSize, so the
        // ends of a full-thickness thumb come out as half circles.
        final RoundRectangle2D.Float r = new RoundRectangle2D.Float(x, y, width, height, 10, 10);
        g2.setPaint(gpaint);
        g2.fill(r);
    } // end of paintThumb
    
    @Override
    public Dimension getPreferredSize(final JComponent c) {
        // Keeps Metal's preferred length along the scrolling axis and fixes the cross size at 10.
        // For example, a Metal preference of 17x48 for a vertical bar becomes 10x48.
        final boolean isVertical = ((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL;
        final Dimension vBarDim = super.getPreferredSize(c);
        final int thickness = 10;
        if (isVertical) return new Dimension(thickness, (int) vBarDim.getHeight());
        else return new Dimension((int) vBarDim.getWidth(), thickness);
    }

} // end of FlatScrollBarUI
