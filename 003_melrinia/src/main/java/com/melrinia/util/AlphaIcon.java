package com.melrinia.util;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * <code>Icon</code> implementation that paints another <code>Icon</code> with
 * a specified alpha transparency.
 */
public class AlphaIcon implements Icon {
    private float alpha = 1.0f;

    private Icon icon;

    /**
     * Constructs an <code>AlphaIcon</code> that paints an <code>Icon</code>
     * with the specified alpha.
     *
     * @param icon
     *            the <code>Icon</code> whose transparency to change
     * @param alpha
     *            the desired transparency
     */
    public AlphaIcon(Icon icon, float alpha) {
        // No range check is done here; an alpha outside 0 to 1 only fails later, when paintIcon
        // builds the composite.
        this.setAlpha(alpha);
        this.icon = icon;
    }

    /**
     * Paints the <code>Icon</code> of this <code>AlphaIcon</code>.
     *
     * @param c
     *            the component in which the <code>Icon</code> image observer is
     *            painted on
     * @param g
     *            the <code>Graphics</code> context on which the <code>Icon</code>
     *            is painted on
     * @param x
     *            the X coordinate of the icon's top-left corner
     * @param y
     *            the Y coordinate of the icon's top-left corner
     */
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        // Paints on a copy so the composite does not stay on the caller's Graphics; the copy is
        // disposed after painting.
        Graphics2D g2 = (Graphics2D) g.create();
        // SRC_OVER with this alpha blends the wrapped icon over what is already painted;
        // AlphaComposite rejects alpha outside 0 to 1.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                alpha));
        icon.paintIcon(c, g2, x, y);
        g2.dispose();
    }

    /**
     * Returns the transparency used to paint the <code>Icon</code> of this
     * <code>AlphaIcon</code>.
     *
     * @return the translucency
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Sets the transparency used to paint the <code>Icon</code> of this
     * <code>AlphaIcon</code>.
     *
     * @param alpha
     *            the new translucency
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Returns the height of the <code>Icon</code> of this
     * <code>AlphaIcon</code>
     */
    public int getIconHeight() {
        // Size always comes from the wrapped icon, so a null icon fails here too.
        return icon.getIconHeight();
    }

    /**
     * Returns the width of the <code>Icon</code> of this <code>AlphaIcon</code>.
     */
    public int getIconWidth() {
        return icon.getIconWidth();
    }
}
