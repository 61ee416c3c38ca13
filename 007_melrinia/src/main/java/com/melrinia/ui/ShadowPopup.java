/*
 * Pooled Swing Popup that wraps a delegate Popup and gives its contents a shadow border. obtain
 * takes an instance from a pool of up to five, or creates one, and init installs the border on the
 * contents' parent while saving its old border and opacity. show paints the shadow backgrounds
 * when a window ancestor was found, then shows the delegate. hide restores the parent, clears all
 * references and returns the instance to the pool, so an instance must not be used after hide.
 */
package com.melrinia.ui;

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

/**
 * A Popup that uses a simple shadow border.
 */
public final class ShadowPopup extends Popup {

    /**
     * One shared instance; hide compares against it by identity to tell whether this popup
     * installed the border.
     */
    private static final Border SHADOW_BORDER = ShadowPopupBorder.getInstance();

    private static final int POOL_SIZE = 5;

    /**
     * Created lazily by obtain; obtain and recycle both lock the class while touching it.
     */
    private static List pool;

    public static boolean isShadowSupported() {
        return shadowSupported;
    }

    static Popup obtain(
            Component ownerComponent,
            Component contents,
            int x, int y,
            Popup popupDelegate) {

        ShadowPopup popup;
        // Only taking or creating the instance is locked; init then runs on an instance that no
        // other caller holds.
        synchronized (ShadowPopup.class) {
            if (pool == null) {
                pool = new ArrayList(POOL_SIZE);
            }
            if (pool.size() > 0) {
                popup = (ShadowPopup) pool.remove(0);
            } else {
                popup = new ShadowPopup();
            }
        }

        // init runs on every obtain, so a pooled instance gets the new owner, contents and
        // position.
        popup.init(ownerComponent, contents, x, y, popupDelegate);
        return popup;
    }

    private static void recycle(ShadowPopup popup) {
        synchronized (ShadowPopup.class) {
            if (pool.size() < POOL_SIZE) {
                pool.add(popup);
            }
        }
    }

    /**
     * Cleared for the whole class once a Robot cannot be created or screen capture is refused.
     */
    private static boolean shadowSupported = true;

    private static final Point tmpPoint = new Point();
    private static final Rectangle tmpRect = new Rectangle();

    private Component ownerComponent;
    private Component anchor;

    private Popup delegate;

    private int anchorX, anchorY;

    /**
     * Border and opacity of the contents' parent from before init changed them; hide puts them
     * back.
     */
    private Border savedBorder;
    private boolean savedOpaque;
    /**
     * Set only when a JWindow or Panel ancestor is found; show paints shadow backgrounds only
     * then.
     */
    private Container shadowWindow;


    // Popup overrides ********************************************************

    /**
     * Paints the popup including the shadow borders.
     */
    public void show() {
        // The capture is taken before the delegate is shown, so it records the screen under the
        // popup rather than the popup itself.
        if (shadowWindow != null) {
            paintShadow();
        }
        delegate.show();
    }

    /**
     * Removes any resources required to display the Popup, and reset the
     * Border of the JComponent in the Popup that has our Border installed.
     */
    public void hide() {
        // A second hide, or hide on an instance that was never set up, stops here, so the pool
        // never gets the same instance twice.
        if (anchor == null) return;
        JComponent c = (JComponent)anchor.getParent();
        delegate.hide();
        // The border is restored only if it is still the shadow border; init leaves combo boxes
        // and zero-sized contents untouched.
        if (c != null && c.getBorder() == SHADOW_BORDER) {
            c.setBorder(savedBorder);
            c.setOpaque(savedOpaque);
            savedBorder = null;
            if (shadowWindow != null) {
                c.putClientProperty("jgoodies.hShadowBg", null);
                c.putClientProperty("jgoodies.vShadowBgL", null);
                c.putClientProperty("jgoodies.vShadowBgR", null);
                shadowWindow = null;
            }
        }
        // Dropping these references lets the owner and contents be collected while the instance
        // sits in the pool.
        ownerComponent = null;
        anchor = null;
        delegate = null;
        recycle(this);
    }


    // Internal Operations ****************************************************

    private void init(
            Component ownerComponent,
            Component contents,
            int x, int y,
            Popup delegate) {

        this.ownerComponent = ownerComponent;
        this.anchor = contents;
        this.delegate = delegate;

        anchorX = x;
        anchorY = y;

        if (ownerComponent instanceof JComboBox) {
            // combo box popups get no shadow
            return;
        }

        Dimension prefSize = contents.getPreferredSize();
        if (prefSize.width <= 0 || prefSize.height <= 0) return;

        // The nearest JWindow or Panel ancestor gets the contents' background colour and is
        // remembered as the shadow window.
        for (Container p = contents.getParent();
             p != null;
             p = p.getParent()) {
            if (p instanceof JWindow || p instanceof Panel) {
                p.setBackground(contents.getBackground());
                shadowWindow = p;
                break;
            }
        }

        // The direct parent of the contents must be a JComponent, or this cast fails; that parent
        // carries the shadow border.
        JComponent c = (JComponent) contents.getParent();

        savedOpaque = c.isOpaque();

        savedBorder = c.getBorder();
        c.setOpaque(false);
        c.setBorder(SHADOW_BORDER);

        // Resizing to the preferred size makes room for the insets of the border just installed.
        if (shadowWindow != null) {
            Dimension newSize = shadowWindow.getPreferredSize();
            shadowWindow.setSize(newSize);
        } else {
            Dimension newSize = c.getPreferredSize();
            c.setSize(newSize);
        }
    }

    /**
     * Captures the screen under the bottom strip and both side strips, each 10 pixels thick, and
     * stores the images on the bordered component. Where the bottom and right strips overlap the
     * root container, the root's contents are then painted into those images.
     */
    private void paintShadow() {
        try {
            Dimension size = shadowWindow.getPreferredSize();
            int w = size.width;
            int h = size.height;
            if (w <= 0 || h <= 10) return;

            Robot robot = new Robot();

            // capture the screen background under the shadow areas
            tmpRect.setBounds(anchorX, anchorY + h - 10, w, 10);
            // For w = 200 and h = 100 at (50, 60), the bottom strip is (50, 150, 200, 10), the
            // left strip (50, 60, 10, 90) and the right strip (240, 60, 10, 90).
            BufferedImage hBg =
                    robot.createScreenCapture(tmpRect);

            tmpRect.setBounds(anchorX, anchorY, 10, h - 10);
            BufferedImage vBgL =
                    robot.createScreenCapture(tmpRect);

            tmpRect.setBounds(anchorX + w - 10, anchorY, 10, h - 10);
            BufferedImage vBgR =
                    robot.createScreenCapture(tmpRect);

            JComponent c = (JComponent) anchor.getParent();
            c.putClientProperty("jgoodies.hShadowBg", hBg);
            c.putClientProperty("jgoodies.vShadowBgL", vBgL);
            c.putClientProperty("jgoodies.vShadowBgR", vBgR);

            Container root = findTopContainer();
            if (root == null) return;
            int rootWidth = root.getWidth();
            int rootHeight = root.getHeight();

            // update the shadow images
            tmpPoint.x = anchorX;
            tmpPoint.y = anchorY;
            // Screen coordinates become root coordinates so the strips can be compared with the
            // root's size.
            SwingUtilities.convertPointFromScreen(tmpPoint, root);

            tmpRect.x = tmpPoint.x;
            tmpRect.y = tmpPoint.y + h - 10;
            tmpRect.width = w;
            tmpRect.height = 10;
            // A strip that runs past the root's edge is cut. With root width 220, a strip at x =
            // 30 of width 200 becomes 190 wide. A strip lying fully outside the root ends up empty
            // and is skipped.
            if (tmpRect.x + tmpRect.width > rootWidth)
                tmpRect.width = rootWidth - tmpRect.x;
            if (tmpRect.y + tmpRect.height > rootHeight)
                tmpRect.height = rootHeight - tmpRect.y;
            if (!tmpRect.isEmpty()) {
                Graphics g = hBg.createGraphics();
                // Translating by the strip origin puts the strip's top-left corner at the image's
                // 0,0, and the clip limits painting to the strip.
                g.translate(-tmpRect.x, -tmpRect.y);
                g.setClip(tmpRect);
                if (root instanceof JComponent) {
                    boolean db = ((JComponent) root).isDoubleBuffered();
                    ((JComponent) root).setDoubleBuffered(false);
                    root.paintAll(g);
                    ((JComponent) root).setDoubleBuffered(db);
                } else {
                    root.paintAll(g);
                }
                g.dispose();
            }

            // The right strip gets the same clipping and painting; the left image keeps only its
            // screen capture.
            tmpRect.x = tmpPoint.x + w - 10;
            tmpRect.y = tmpPoint.y;
            tmpRect.width = 10;
            tmpRect.height = h - 10;
            if (tmpRect.x + tmpRect.width > rootWidth)
                tmpRect.width = rootWidth - tmpRect.x;
            if (tmpRect.y + tmpRect.height > rootHeight)
                tmpRect.height = rootHeight - tmpRect.y;
            if (!tmpRect.isEmpty()) {
                Graphics g = vBgR.createGraphics();
                g.translate(-tmpRect.x, -tmpRect.y);
                g.setClip(tmpRect);
                if (root instanceof JComponent) {
                    boolean db = ((JComponent) root).isDoubleBuffered();
                    ((JComponent) root).setDoubleBuffered(false);
                    root.paintAll(g);
                    ((JComponent) root).setDoubleBuffered(db);
                } else {
                    root.paintAll(g);
                }
                g.dispose();
            }

        } catch (AWTException e) {
            // Either failure turns shadows off for the whole class; show still goes on to show the
            // delegate.
            shadowSupported = false;
        } catch (SecurityException e) {
            shadowSupported = false;
        }
    }

    /**
     * Starts at the owner, or at its parent when the owner is not a Container, and walks up. A
     * JRootPane not inside a JInternalFrame switches to its layered pane, a Window ends the walk,
     * and so does a JApplet.
     */
    private Container findTopContainer() {
        Container container = null;
        if (ownerComponent != null) {
            container = ownerComponent instanceof Container
                    ? (Container) ownerComponent
                    : ownerComponent.getParent();
        }

        Container parent = container;
        while (parent != null) {
            if (parent instanceof JRootPane) {
                if (!(parent.getParent() instanceof JInternalFrame)) {
                    // find the layered pane
                    container = ((JRootPane) parent).getLayeredPane();
                }
            } else if (parent instanceof Window) {
                if (container == null) {
                    container = parent;
                }
                break;
            } else if (parent instanceof JApplet) {
                break;
            }
            parent = parent.getParent();
        }

        return container;
    }
}
