/*
 * Swing border that paints a nine-slice image. The sliceInsets split the source image into four
 * corners, four edges and an optional center. Corners are copied once, while edges and center are
 * filled with TexturePaint so they repeat across the component. paintBorder paints small areas
 * into an offscreen buffer held in a shared static ImageCache and reuses it, and paints large
 * areas straight onto the graphics. The insets reported to layout come from borderInsets,
 * independently of how the image is sliced.
 */
package com.melrinia.support;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

import com.melrinia.util.ImageCache;
import com.melrinia.util.ImageSlicer;

public class TiledImageBorder implements Border, UIResource {
    /**
     * Shared by every instance; each lookup and store passes the graphics configuration, width,
     * height and cacheKey.
     */
    private static final ImageCache imageCache = new ImageCache();
    private Image tileImage;
    private Insets borderInsets, sliceInsets;
    private boolean paintCenter;
    /**
     * Single-element key holding this border, sent with every cache lookup and store.
     */
    private Object[] cacheKey = { this };

    /**
     * Constructs a new TiledImageBorder
     * @param image - border image
     * @param sliceInsets - insets in the Image by which it must be divided
     * @param borderInsets - insets reported for the border
     * @param paintCenter - whether paint the center or not
     */
    public TiledImageBorder(Image image, Insets sliceInsets, Insets borderInsets, boolean paintCenter) {
        this.tileImage = image;
        this.sliceInsets = sliceInsets;
        this.borderInsets = borderInsets;
        this.paintCenter = paintCenter;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // Returns a copy, so callers that change the returned insets do not alter the border.
        return (Insets)(borderInsets.clone());
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        if (tileImage == null || w <= 0 || h <= 0)
            return;
        // Nothing is painted when the border rectangle lies wholly outside the clip.
        if (!g.getClipBounds().intersects(x, y, w, h)) {
            return;
        }
        // Large areas are painted directly instead of through the cache
        if (w * h > 20000) {
            // paintSlices draws from origin 0,0, so the graphics is shifted to the border position
            // and shifted back afterwards.
            g.translate(x, y);
            paintSlices(c, g, w, h);
            g.translate(-x, -y);
            return;
        }
        GraphicsConfiguration config = c.getGraphicsConfiguration();
        // A null result means no buffer exists yet, which the buffer == null branch below handles
        // by creating one.
        Image buffer = imageCache.getImage(config, w, h, cacheKey);
        int counter = 0;
        // A VolatileImage can lose its contents while being drawn, so the loop repaints and
        // redraws it; with the pre-increment, counter reaches 1, 2, 3 and the loop stops after at
        // most three passes.
        do {
            boolean draw = false;
            if (buffer instanceof VolatileImage) {
                // IMAGE_OK leaves draw false, so the cached contents are reused as they are.
                switch (((VolatileImage)buffer).validate(config)) {
                    // An incompatible buffer is released and set to null so a new one is built
                    // below.
                    case VolatileImage.IMAGE_INCOMPATIBLE:
                        ((VolatileImage)buffer).flush();
                        buffer = null;
                        break;
                    case VolatileImage.IMAGE_RESTORED:
                        // Draw the cached image into a new Image
                        draw = true;
                        break;
                }
            }
            if (buffer == null) {
                // Without a configuration, a premultiplied ARGB image is created; otherwise a
                // translucent image compatible with the device is created, matching a border that
                // reports itself as not opaque.
                if (config == null)
                    buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
                else
                    buffer = config.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
                // Stores the new buffer so later paints of the same size reuse it instead of
                // slicing again.
                imageCache.setImage(config, w, h, cacheKey, buffer);
                draw = true;
            }
            if (draw) {
                Graphics g2 = buffer.getGraphics();
                paintSlices(c, g2, w, h);
                g2.dispose();
            }
            // Draw cached image into graphics
            drawImage(g, x, y, buffer);
        } while (buffer instanceof VolatileImage &&
                ((VolatileImage)buffer).contentsLost() &&
                ++counter < 3);
    }

    private void drawImage(Graphics g, int x, int y, Image image) {
        g.drawImage(image, x, y, null);
    }

    /**
     * Paints the slices into a w-by-h area at origin 0,0 on a copy of g, so changes to paint do
     * not leak to the caller's graphics.
     */
    private void paintSlices(Component c, Graphics g, int w, int h) {
        Graphics2D g2 = (Graphics2D)g.create();
        // The converted image replaces tileImage so later paints skip conversion; the cast expects
        // toBufferedImage to return a BufferedImage.
        tileImage = ImageSlicer.toBufferedImage(tileImage);
        BufferedImage image = (BufferedImage)tileImage;

        // These local copies are adjusted below for the target size; sliceInsets itself stays
        // unchanged.
        int offTop = sliceInsets.top;
        int offLeft = sliceInsets.left;
        int offBottom = sliceInsets.bottom;
        int offRight = sliceInsets.right;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        try {
            // When the center is painted and the target matches the image size exactly, the image
            // is drawn whole with no slicing.
            if (paintCenter && w == imageWidth && h == imageHeight) {
                g2.drawImage(image, 0, 0, c);
                g2.dispose();
                return;
            }

            // A target as wide as the image makes the left slice span the full width, so the left
            // pieces cover everything and no horizontal tiling or center tile runs.
            if (w == imageWidth) {
                offLeft = imageWidth;
                offRight = 0;
            }
            if (h == imageHeight) {
                offTop = imageHeight;
                offBottom = 0;
            }

            // When the target is narrower than both side slices, the left slice is capped at half
            // the width and the right slice takes the rest; for example w=11 with slices 8 and 8
            // gives left 5 and right 6.
            if (w < offLeft + offRight) {
                offLeft = Math.min(offLeft, w/2);
                offRight = w - offLeft;
            }
            // Same split vertically: the top slice is capped at half the height and the bottom
            // slice takes the rest.
            if (h < offTop + offBottom) {
                offTop = Math.min(offTop, h/2);
                offBottom = h - offTop;
            }

            // Top left
            if (offTop > 0 && offLeft > 0)
                g2.drawImage(image, 0,0, offLeft, offTop,
                        0, 0, offLeft, offTop, c);
            // Top right
            if (offTop > 0 && offRight > 0)
                g2.drawImage(image, w-offRight,0, w, offTop,
                        imageWidth-offRight, 0, imageWidth, offTop, c);
            // Bottom left
            if (offBottom > 0 && offLeft > 0)
                g2.drawImage(image, 0,h-offBottom, offLeft, h,
                        0, imageHeight-offBottom, offLeft, imageHeight, c);
            // Bottom right
            if (offBottom > 0 && offRight > 0)
                g2.drawImage(image, w-offRight,h-offBottom,w,h,
                        imageWidth-offRight, imageHeight-offBottom,
                        imageWidth, imageHeight, c);
            // Top center tile
            if (offTop > 0 && (offLeft + offRight) < w &&
                    imageWidth > offRight + offLeft) {
                // The middle of the image's top row becomes a texture anchored at offLeft; an
                // image 30 wide with slices 10 and 10 gives a 10-pixel tile, repeated eight times
                // across a 100-wide target's 80 middle pixels.
                BufferedImage buf = image.getSubimage(offLeft, 0, imageWidth - offRight - offLeft, offTop);
                g2.setPaint(new TexturePaint(buf, new Rectangle(offLeft, 0, imageWidth - offLeft - offRight, offTop)));
                g2.fillRect(offLeft, 0, w - offLeft - offRight, offTop);
            }
            // Bottom center tile
            if (offBottom > 0 && (offLeft + offRight) < w &&
                    imageHeight > offBottom && imageWidth > offRight + offLeft) {
                // The guards before each getSubimage keep it from being asked for an empty or
                // negative-sized region of the image.
                BufferedImage buf = image.getSubimage(offLeft, imageHeight - offBottom,
                        imageWidth - offRight - offLeft, offBottom);
                g2.setPaint(new TexturePaint(buf, new Rectangle(
                        offLeft, h - offBottom, imageWidth - offLeft - offRight, offBottom
                        )));
                g2.fillRect(offLeft, h - offBottom, w - offLeft - offRight, offBottom);
            }
            // Vertical left tile
            if (offLeft > 0 && (offTop + offBottom) < h &&
                    imageHeight > offTop+offBottom) {
                // The left edge strip is tiled downward between the top and bottom slices, so its
                // height need not match the image.
                BufferedImage buf = image.getSubimage(0, offTop, offLeft, imageHeight - offTop - offBottom);
                g2.setPaint(new TexturePaint(buf, new Rectangle(
                        0, offTop, offLeft, imageHeight - offTop - offBottom
                        )));
                g2.fillRect(0, offTop, offLeft, h - offTop - offBottom);
            }
            // Vertical right tile
            if (offRight > 0 && (offTop + offBottom) < h &&
                    imageWidth > offRight && imageHeight > offTop + offBottom) {
                BufferedImage buf = image.getSubimage(imageWidth - offRight, offTop,
                        offRight, imageHeight - offTop - offBottom);
                g2.setPaint(new TexturePaint(buf, new Rectangle(
                        w-offRight, offTop, offRight, imageHeight - offTop - offBottom
                        )));
                g2.fillRect(w - offRight, offTop, offRight, h - offTop - offBottom);
            }
            // Center tile
            if (paintCenter && (offLeft + offRight) < imageWidth &&
                    (offTop + offBottom) < imageHeight) {
                // The center tile repeats in both directions over the whole area inside all four
                // slices.
                BufferedImage buf = image.getSubimage(offLeft, offTop,
                        imageWidth - offRight - offLeft, imageHeight - offTop - offBottom);
                g2.setPaint(new TexturePaint(buf, new Rectangle(offLeft, offTop,
                        imageWidth - offRight - offLeft, imageHeight - offTop - offBottom
                        )));
                g2.fillRect(offLeft, offTop, w - offRight - offLeft,
                        h - offTop - offBottom);
            }
        } finally {
            // Releases the copied graphics on every path, including the early whole-image return.
            g2.dispose();
        }
    }
}
