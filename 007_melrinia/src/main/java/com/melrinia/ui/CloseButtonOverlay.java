/*
 * Draws a close button in the top right corner of a 300-pixel-wide glass pane. The button is an
 * image, plus gray cancel text drawn with SwingPainter.drawUnderlinedString while hovered. reset
 * rebuilds the state: it drops every mouse and motion listener, reloads the text and recomputes
 * the layout. Only when the owner is closable does it install a ClickListener and a
 * CloseMotionListener. Painting reads the positions that layoutButton sets, so reset must run
 * before a closable overlay first paints.
 */
package com.melrinia.ui;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import com.melrinia.util.SwingPainter;

class CloseButtonOverlay extends JComponent {
    private static final int PADDING = 6;
    private String closeText;
    Image closeImage;
    Image closeHoverImage;
    Image currentImage;
    private Point imagePosition;
    private Point textPosition;

    /**
     * Rectangle spanning the text and the image together, recomputed on every reset.
     */
    Rectangle bounds;
    boolean hovered = false;
    final GlassPaneHost owner;

    public CloseButtonOverlay(GlassPaneHost in) {
        owner = in;
        closeImage = new ImageHolder(getClass(), "rc/close_out.png")
                .getImage();
        closeHoverImage = new ImageHolder(getClass(), "rc/close_over.png")
                .getImage();
        currentImage = closeImage;
    }// CloseButtonOverlay

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        if (!owner.closable) {
            return;
        }

        // Forces full opacity with SRC_OVER so that an earlier composite on this Graphics cannot
        // fade the image.
        Composite c1 = AlphaComposite
                .getInstance(AlphaComposite.SRC_OVER, 1f);
        g2.setComposite(c1);
        g2.drawImage(currentImage, (int) imagePosition.getX(),
                (int) imagePosition.getY(), null);
        if (hovered) {
            g2.setPaint(SystemColor.GRAY);
            g2.setFont(GlassPaneHost.TEXT_FONT);
            SwingPainter.drawUnderlinedString(this, g2, closeText,
                    (int) textPosition.getX(), (int) textPosition.getY());
        }// if
    }// paintComponent

    public void reset() {
        MouseListener[] mouseListeners = getMouseListeners();
        for (int i = 0; i < mouseListeners.length; i++) {
            MouseListener e = mouseListeners[i];
            removeMouseListener(e);
        }// for

        MouseMotionListener[] mouseMotionListeners = getMouseMotionListeners();
        for (int i = 0; i < mouseMotionListeners.length; i++) {
            MouseMotionListener e = mouseMotionListeners[i];
            removeMouseMotionListener(e);
        }// for

        closeText = GlassPaneHost.MESSAGES.getString("sp.cancel");
        layoutButton();
        if (owner.closable) {
            hovered = false;
            addMouseListener(new ClickListener(this));
            addMouseMotionListener(new CloseMotionListener(this));
        }// if
    }// reset

    private void layoutButton() {
        // Measures with an identity transform, antialiasing and fractional metrics, independent of
        // any screen Graphics.
        FontRenderContext grContext = new FontRenderContext(null, true, true);
        Rectangle2D bounds1 = GlassPaneHost.TEXT_FONT
                .getStringBounds(closeText, grContext);
        int h = (int) Math.max(bounds1.getHeight(),
                currentImage.getHeight(null));
        int w = (int) (bounds1.getWidth() + currentImage.getWidth(null)
                + PADDING);

        // Example: text 40 by 14 with a bounds y of -11 and a 16 by 16 image give w 62 and h 16,
        // bounds at (232, 6) and the image at (278, 6). That leaves a 6-pixel gap after the text
        // ends at 272.
        this.bounds = new Rectangle(new Point(300 - w - PADDING, PADDING),
                new Dimension(w, h));
        imagePosition = new Point(300 - currentImage.getWidth(null) - PADDING,
                PADDING + (h - currentImage.getHeight(null)) / 2);

        // Centres the text box vertically, then subtracts the negative top offset of the string
        // bounds to reach the baseline; in the example that gives 6 + 1 + 11 = 18.
        textPosition = new Point(300 - w - PADDING, (int) (PADDING + (h
                - bounds1.getHeight()) / 2 - bounds1.getY()));
    }// layoutButton
}
