/*
 * Wraps another Popup and, when it can, surrounds it with a drop shadow. init swaps the anchor
 * parent's border for a shared shadow border. show captures screen strips where the shadow falls
 * and repaints the window's own content into them. hide restores the border and opacity. Instances
 * are pooled: obtain takes one from a static list and hide returns it, so each obtain must be
 * matched by one hide, and a hidden instance must not be shown again. The captured images are
 * handed over as jgoodies.* client properties on the anchor's parent.
 */
package com.melrinia.util;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public final class ShadowPopup extends Popup {

    /**
     * Hidden popups beyond this count are dropped rather than kept for reuse.
     */
    private static final int POOL_LIMIT = 5;

    /**
     * Created lazily in obtain under the class lock; recycle runs only after an obtain has
     * happened, so it finds the list already there.
     */
    private static List pool;

    private static final Border shadowBorder = ShadowPopupBorder.getInstance();

    /**
     * Turned off once Robot creation or a capture fails with AWTException or SecurityException;
     * nothing here turns it back on.
     */
    private static boolean shadowEnabled = true;

    private Component owner;

    private Component anchor;

    private int anchorX;

    private int anchorY;

    private Popup delegate;

    /**
     * Nearest JWindow or AWT Panel above the anchor; screen capture in show runs only when this is
     * non-null.
     */
    private Container shadowParent;

    /**
     * Border and opacity that the anchor's parent had before init, restored by hide.
     */
    private Border savedBorder;

    private boolean savedOpaque;

    static Popup obtain(
            Component owner, Component anchor,
            int x, int y, Popup delegate) {
        ShadowPopup popup;
        synchronized (ShadowPopup.class) {
            if (pool == null)
                pool = new ArrayList(POOL_LIMIT);
            // Reuses the oldest pooled instance first; its fields were cleared by its earlier
            // hide.
            if (pool.size() > 0)
                popup = (ShadowPopup) pool.remove(0);
            else
                popup = new ShadowPopup();
        }
        popup.init(owner, anchor, x, y, delegate);
        return popup;
    }

    private static void recycle(ShadowPopup popup) {
        synchronized (ShadowPopup.class) {
            if (pool.size() < POOL_LIMIT)
                pool.add(popup);
        }
    }

    public static boolean isShadowEnabled() {
        return shadowEnabled;
    }

    public void hide() {
        // A second hide returns here, which keeps the same instance from being pooled twice.
        if (anchor == null)
            return;
        JComponent anchorParent = (JComponent) anchor.getParent();
        delegate.hide();
        // The border is restored only if the parent still carries the shared shadow border, which
        // happens only when init got past its early returns.
        if (anchorParent != null && anchorParent.getBorder() == shadowBorder) {
            anchorParent.setBorder(savedBorder);
            anchorParent.setOpaque(savedOpaque);
            savedBorder = null;

            // The captured images are dropped only when a shadow parent was found, since only then
            // were they set.
            if (shadowParent != null) {
                anchorParent.putClientProperty("jgoodies.hShadowBg", null);
                anchorParent.putClientProperty("jgoodies.vShadowBgL", null);
                anchorParent.putClientProperty("jgoodies.vShadowBgR", null);
                shadowParent = null;
            }
        }
        // Cleared so a pooled instance holds no reference to the old components.
        owner = null;
        anchor = null;
        delegate = null;
        recycle(this);
    }

    public void show() {
        // The capture runs before delegate.show, while the screen still shows what lies under the
        // popup.
        if (shadowParent != null)
            paintShadow();
        delegate.show();
    }

    private void init(
            Component owner, Component anchor,
            int anchorX, int anchorY,
            Popup delegate) {
        this.owner = owner;
        this.anchor = anchor;
        this.delegate = delegate;
        this.anchorX = anchorX;
        this.anchorY = anchorY;

        // Combo box popups get no shadow. The border is never touched, so hide later finds no
        // shadow border and only clears references.
        if (owner instanceof JComboBox)
            return;

        Dimension size = anchor.getPreferredSize();
        // A zero or negative preferred size means nothing to shadow, and the popup is shown
        // plainly.
        if (size.width <= 0 || size.height <= 0)
            return;

        Container c = anchor.getParent();
        // The first JWindow or Panel found becomes the shadow parent and takes the anchor's
        // background.
        while (c != null) {
            if (c instanceof JWindow || c instanceof Panel) {
                c.setBackground(anchor.getBackground());
                shadowParent = c;
                break;
            }
            c = c.getParent();
        }

        // The anchor's parent must be a JComponent, or this cast fails.
        JComponent anchorParent = (JComponent) anchor.getParent();
        savedOpaque = anchorParent.isOpaque();
        savedBorder = anchorParent.getBorder();
        anchorParent.setOpaque(false);
        anchorParent.setBorder(shadowBorder);

        // Resized to the preferred size so that the size takes in the room the new border needs.
        if (shadowParent != null)
            shadowParent.setSize(shadowParent.getPreferredSize());
        else
            anchorParent.setSize(anchorParent.getPreferredSize());
    }

    /**
     * Shared by all instances and reused on every call, so paintShadow must not run on two threads
     * at once.
     */
    private static final Point tmpPoint = new Point();

    private static final Rectangle tmpRect = new Rectangle();

    private void paintShadow() {
        int width;
        int height;

        try {
            Dimension size = shadowParent.getPreferredSize();
            width = size.width;
            height = size.height;
            // A height of 10 or less leaves no room for side strips of height minus 10 pixels.
            if (width <= 0 || height <= 10)
                return;

            Robot robot = new Robot();

            // Bottom strip in screen coordinates, covering the full width and the last 10 pixels
            // of height. For example, an anchor at (100,200) with size 150x80 gives x 100, y 270,
            // 150 by 10.
            tmpRect.setBounds(
                    anchorX,
                    anchorY + height - 10,
                    width,
                    10);
            BufferedImage hShadowBg = robot.createScreenCapture(tmpRect);

            // Left strip, 10 pixels wide above the bottom strip; for the example above this is x
            // 100, y 200, 10 by 70.
            tmpRect.setBounds(
                    anchorX,
                    anchorY,
                    10,
                    height - 10);
            BufferedImage vShadowBgL = robot.createScreenCapture(tmpRect);

            // Right strip; for the example above this is x 240, y 200, 10 by 70.
            tmpRect.setBounds(
                    anchorX + width - 10,
                    anchorY,
                    10,
                    height - 10);
            BufferedImage vShadowBgR = robot.createScreenCapture(tmpRect);

            JComponent anchorParent = (JComponent) anchor.getParent();
            anchorParent.putClientProperty("jgoodies.hShadowBg", hShadowBg);
            anchorParent.putClientProperty("jgoodies.vShadowBgL", vShadowBgL);
            anchorParent.putClientProperty("jgoodies.vShadowBgR", vShadowBgR);

            // With no container to paint from, the raw screen captures are kept as they are.
            Container target = findPaintContainer();
            if (target == null)
                return;

            int targetWidth = target.getWidth();
            int targetHeight = target.getHeight();

            tmpPoint.x = anchorX;
            tmpPoint.y = anchorY;
            // Converts the screen anchor into the target's coordinates, so the strips can be
            // repainted from the window's own content.
            SwingUtilities.convertPointFromScreen(tmpPoint, target);

            tmpRect.x = tmpPoint.x;
            tmpRect.y = tmpPoint.y + height - 10;
            tmpRect.width = width;
            tmpRect.height = 10;
            // Clips the strip to the target's bounds. For example, a 150-wide strip at x 500 in a
            // 600-wide target shrinks to 100.
            if (tmpRect.x + tmpRect.width > targetWidth)
                tmpRect.width = targetWidth - tmpRect.x;
            if (tmpRect.y + tmpRect.height > targetHeight)
                tmpRect.height = targetHeight - tmpRect.y;
            // A strip lying wholly outside the target ends up empty and keeps its screen capture.
            if (!tmpRect.isEmpty()) {
                Graphics g = hShadowBg.createGraphics();
                // The translate maps the strip's corner to the image origin, and the clip limits
                // painting to the strip.
                g.translate(-tmpRect.x, -tmpRect.y);
                g.setClip(tmpRect);
                if (target instanceof JComponent) {
                    JComponent c = (JComponent) target;
                    boolean opt = c.isDoubleBuffered();
                    // Double buffering is switched off during paintAll so that painting goes into
                    // the image's Graphics, then it is set back.
                    c.setDoubleBuffered(false);
                    c.paintAll(g);
                    c.setDoubleBuffered(opt);
                } else {
                    target.paintAll(g);
                }
                g.dispose();
            }

            // The right strip is repainted the same way; the left strip keeps only its screen
            // capture.
            tmpRect.x = tmpPoint.x + width - 10;
            tmpRect.y = tmpPoint.y;
            tmpRect.width = 10;
            tmpRect.height = height - 10;
            if (tmpRect.x + tmpRect.width > targetWidth)
                tmpRect.width = targetWidth - tmpRect.x;
            if (tmpRect.y + tmpRect.height > targetHeight)
                tmpRect.height = targetHeight - tmpRect.y;
            if (!tmpRect.isEmpty()) {
                Graphics g = vShadowBgR.createGraphics();
                g.translate(-tmpRect.x, -tmpRect.y);
                g.setClip(tmpRect);
                if (target instanceof JComponent) {
                    JComponent c = (JComponent) target;
                    boolean opt = c.isDoubleBuffered();
                    c.setDoubleBuffered(false);
                    c.paintAll(g);
                    c.setDoubleBuffered(opt);
                } else {
                    target.paintAll(g);
                }
                g.dispose();
            }
        } catch (AWTException ex) {
            // The exception is swallowed; the popup is still shown, just without repainted shadow
            // strips.
            shadowEnabled = false;
        } catch (SecurityException ex) {
            shadowEnabled = false;
        }
    }

    /**
     * Starts from the owner, or its parent if the owner is not a Container, and walks up. A
     * JRootPane not inside a JInternalFrame switches the result to its layered pane. A Window ends
     * the walk and is used only if nothing was chosen yet. A JApplet ends the walk and keeps the
     * current choice. A null owner gives null.
     */
    private Container findPaintContainer() {
        Container c = null;
        if (owner != null)
            c = owner instanceof Container
                    ? (Container) owner
                    : owner.getParent();

        for (Container p = c; p != null; p = p.getParent()) {
            if (p instanceof JRootPane) {
                if (!(p.getParent() instanceof JInternalFrame))
                    c = ((JRootPane) p).getLayeredPane();
            } else if (p instanceof Window) {
                if (c == null)
                    c = p;
                break;
            } else if (p instanceof JApplet) {
                break;
            }
        }
        return c;
    }
}
