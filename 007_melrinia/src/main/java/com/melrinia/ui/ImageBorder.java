/*
 * Paints a Swing border from one image cut into slices by `borderInsets`: the four corners are
 * copied pixel for pixel, the edge strips are tiled along their length, and the interior is tiled
 * too when `stretch` is set. `paintBorder` paints areas above 20000 pixels straight onto the
 * caller's `Graphics`. Smaller areas are rendered once into an off-screen image held in a shared
 * cache under this border, the graphics configuration and the size, then copied to the screen.
 * When that image is a `VolatileImage`, it is revalidated before each draw. The draw is retried
 * while its contents are lost, for at most three passes.
 */
package com.melrinia.ui;

import com.melrinia.util.ImageCache;
import com.melrinia.util.ImageSlicer;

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

/**
 * Border which consists of stretchable tiles.
 */
public class ImageBorder implements Border, UIResource {

    /**
     * Shared by every `ImageBorder` instance; `cacheKey` keeps one border's buffers apart from
     * another's.
     */
    private static final ImageCache cache = new ImageCache();

    private Image image;
    /**
     * Insets handed to layout through `getBorderInsets`, independent of how the image is sliced.
     */
    private Insets paintInsets;
    /**
     * Slice widths measured in source-image pixels; `paintTiles` copies them and adjusts only the
     * copies.
     */
    private Insets borderInsets;
    private boolean stretch; // if the image center is painted too

    /**
     * Holds this instance so cache entries belong to this border only.
     */
    private Object[] cacheKey = new Object[]{this};

    /**
     * Constructor.
     *
     * @param image - border image
     * @param borderInsets - insets of the image tiles
     * @param paintInsets - insets reported as the border insets
     * @param stretch - whether the image center is painted as well
     */
    public ImageBorder(Image image, Insets borderInsets, Insets paintInsets, boolean stretch) {
        this.image = image;
        this.borderInsets = borderInsets;
        this.paintInsets = paintInsets;
        this.stretch = stretch;
    }

    /**
     * Returns opaquity of image. This border is non-opaque
     * because it can contain transparency in itself.
     */
    public boolean isBorderOpaque() {
        return false;
    }

    /**
     * Returns border insets.
     */
    public Insets getBorderInsets(Component c) {
        // A copy, so a caller that changes the returned `Insets` cannot alter the border's own.
        return (Insets) paintInsets.clone();
    }

    /**
     * Paints border.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
	    // A missing image or an empty area draws nothing.
	    if (image == null || width <= 0 || height <= 0) {
            return;
        }

        // Work is skipped entirely when the border lies outside the region being repainted.
        Rectangle clip = g.getClipBounds();
        if (!clip.intersects(x, y, width, height)) return;

        // Large areas, for example 200x101 = 20200 pixels, are not cached. The translation lets
        // `paintTiles` draw from the origin, and the reverse translation restores the caller's
        // origin.
        if(width * height > 20000) {
            g.translate(x, y);
            paintTiles(c, g, width, height);
            g.translate(-x, -y);
            return;
        }

        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        // A null result means nothing is cached for this configuration, size and border, so the
        // `buf == null` branch creates a buffer.
        Image buf = cache.getImage(gc, width, height, cacheKey);

        // `attempts` counts repeats caused by lost `VolatileImage` contents. The loop condition
        // stops after the third pass.
        int attempts = 0;
        do {
            boolean fullRedraw = false;
            if (buf instanceof VolatileImage) {
                // `IMAGE_RESTORED` means the surface was recreated without its pixels, so it must
                // be repainted. `IMAGE_INCOMPATIBLE` means it cannot be used with `gc`, so it is
                // released and rebuilt below.
                switch (((VolatileImage)buf).validate(gc)) {
                    case VolatileImage.IMAGE_RESTORED:
                        fullRedraw = true;
                        break;
                    case VolatileImage.IMAGE_INCOMPATIBLE:
                        ((VolatileImage)buf).flush();
                        buf = null;
                        break;
                }
            }
            if (buf == null) {
                // Without a graphics configuration, a premultiplied ARGB image is used. Otherwise
                // a translucent image compatible with the device is used, keeping the image's
                // transparency in both cases.
                if (gc == null)
                    buf = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
                else
                    buf = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
                // Storing the buffer lets later paints at the same size skip tiling and only copy
                // pixels.
                cache.setImage(gc, width, height, cacheKey, buf);
                fullRedraw = true;
            }

            // Tiles are painted only into a new or restored buffer; otherwise the cached pixels
            // are reused as they are.
            if (fullRedraw) {
                Graphics g2 = buf.getGraphics();
                paintTiles(c, g2, width, height);
                g2.dispose();
            }

            drawImage(g, x, y, buf);
        }
        while ((buf instanceof VolatileImage) && ((VolatileImage)buf).contentsLost() && ++attempts < 3);
    }

    private void drawImage(Graphics g, int x, int y, Image buf) {
        g.drawImage(buf, x, y, null);
    }

    /**
     * Paints image on the bottom layer. The corners (top-left,
     * top-right, bottom-left, bottom-right) of the image are always
     * painted exactly as they are. The centers of the western border,
     * eastern border, northern border, southern border and, if the
     * stretch flag is set, the center of the image are represented
     * as tiles to the direction of stretching.
     */
    private void paintTiles(Component c, Graphics g1, int width, int height) {
        Graphics2D g = (Graphics2D)g1.create();

        // The converted image replaces the field, so the conversion is paid once. The cast on the
        // next line relies on it yielding a `BufferedImage`.
        image = ImageSlicer.toBufferedImage(image);
        BufferedImage img = (BufferedImage)image;

        int iinsets_top = borderInsets.top;
        int iinsets_left = borderInsets.left;
        int iinsets_bottom = borderInsets.bottom;
        int iinsets_right = borderInsets.right;

        int image_height = img.getHeight();
        int image_width = img.getWidth();

        // A stretched border at exactly the image's size is just the image drawn 1:1.
        if (stretch && width == image_width && height == image_height) {
            g.drawImage(img, 0, 0, c);
            g.dispose();
            return;
        }

        // When the width matches the image, the whole width counts as the left slice. For example,
        // 40 and 40 give left=40 and right=0, so columns are copied unscaled and nothing is tiled
        // horizontally.
        if (width == image_width) {
            iinsets_left = image_width;
            iinsets_right = 0;
        }
        if (height == image_height) {
            iinsets_top = image_height;
            iinsets_bottom = 0;
        }

        // Side slices that together exceed the target are shrunk. For example, width 10 with
        // left=8 and right=8 gives left=min(8,5)=5 and right=10-5=5. Left=3 and right=12 gives
        // left=3 and right=7.
        if (width < iinsets_left + iinsets_right) {
            iinsets_left = Math.min(iinsets_left, width / 2);
            iinsets_right = width - iinsets_left;
        }
        if (height < iinsets_top + iinsets_bottom) {
            iinsets_top = Math.min(iinsets_top, height / 2);
            iinsets_bottom = height - iinsets_top;
        }
        // Paint from top to bottom and from left to right
        // draw corners
        if (iinsets_top > 0 && iinsets_left > 0) {
            // Each corner is drawn only when both of its adjoining slices are non-zero, copying
            // the same rectangle of the source.
            g.drawImage(img, 0, 0, iinsets_left, iinsets_top, 0, 0, iinsets_left, iinsets_top, c); // top-left
        }
        if (iinsets_top > 0 && iinsets_right > 0) {
            g.drawImage(img, width - iinsets_right, 0, width, iinsets_top, image_width - iinsets_right, 0, image_width, iinsets_top, c); // top-right
        }
        if (iinsets_bottom > 0 && iinsets_left > 0) {
            g.drawImage(img, 0, height - iinsets_bottom, iinsets_left, height, 0, image_height - iinsets_bottom, iinsets_left, image_height, c); // bottom-left
        }
        if (iinsets_bottom > 0 && iinsets_right > 0) {
            g.drawImage(img, width - iinsets_right, height - iinsets_bottom, width, height, image_width - iinsets_right, image_height - iinsets_bottom, image_width, image_height, c); // bottom-right
        }

        // draw centers
        TexturePaint tp = null;
        // northern border
        if (iinsets_top > 0 && iinsets_left + iinsets_right < width && image_width > iinsets_right + iinsets_left) {
            // The top strip between the corner slices becomes the tile. Anchoring it at
            // `x=iinsets_left` makes repeats start flush with the strip. For example, a 30-wide
            // image with 10/10 slices gives a 10-pixel tile, and a width of 100 fills 80 pixels
            // with eight copies.
            BufferedImage bi = img.getSubimage(iinsets_left, 0, image_width - iinsets_right - iinsets_left, iinsets_top);
            tp = new TexturePaint(bi, new Rectangle(iinsets_left, 0, image_width - iinsets_left - iinsets_right, iinsets_top));
            g.setPaint(tp);
            g.fillRect(iinsets_left, 0, width - iinsets_left - iinsets_right, iinsets_top);
        }

        // southern border
        if (iinsets_bottom > 0 && iinsets_left + iinsets_right < width && image_height > iinsets_bottom && image_width > iinsets_right + iinsets_left) {
            BufferedImage bi = img.getSubimage(iinsets_left, image_height - iinsets_bottom, image_width - iinsets_right - iinsets_left, iinsets_bottom);
            // Anchored at `height - iinsets_bottom` so tile rows line up with the bottom strip,
            // not with the top of the component.
            tp = new TexturePaint(bi, new Rectangle(iinsets_left, height - iinsets_bottom, image_width - iinsets_left - iinsets_right, iinsets_bottom));
            g.setPaint(tp);
            g.fillRect(iinsets_left, height - iinsets_bottom, width - iinsets_left - iinsets_right, iinsets_bottom);
        }

        // western border
        if (iinsets_left > 0 && iinsets_top + iinsets_bottom < height && image_height > iinsets_top + iinsets_bottom) {
            // The left strip is tiled vertically, starting flush below the top slice.
            BufferedImage bi = img.getSubimage(0, iinsets_top, iinsets_left, image_height - iinsets_top - iinsets_bottom);
            tp = new TexturePaint(bi, new Rectangle(0, iinsets_top, iinsets_left, image_height - iinsets_top - iinsets_bottom));
            g.setPaint(tp);
            g.fillRect(0, iinsets_top, iinsets_left, height - iinsets_top - iinsets_bottom);
        }

        // eastern border
        if (iinsets_right > 0 && iinsets_top + iinsets_bottom < height && image_width > iinsets_right && image_height > iinsets_top + iinsets_bottom) {
            BufferedImage bi = img.getSubimage(image_width - iinsets_right, iinsets_top, iinsets_right, image_height - iinsets_top - iinsets_bottom);
            // Anchored at `width - iinsets_right` so tile columns line up with the right edge.
            tp = new TexturePaint(bi, new Rectangle(width - iinsets_right, iinsets_top, iinsets_right, image_height - iinsets_top - iinsets_bottom));
            g.setPaint(tp);
            g.fillRect(width - iinsets_right, iinsets_top, iinsets_right, height - iinsets_top - iinsets_bottom);
        }

        // image center
        if (stretch && iinsets_left + iinsets_right < image_width && iinsets_top + iinsets_bottom < image_height) {
            // The interior is repeated in both directions, not scaled, across the space left
            // between all four slices.
            BufferedImage bi = img.getSubimage(iinsets_left, iinsets_top, image_width - iinsets_right - iinsets_left, image_height - iinsets_top - iinsets_bottom);
            tp = new TexturePaint(bi, new Rectangle(iinsets_left, iinsets_top, image_width - iinsets_right - iinsets_left, image_height - iinsets_top - iinsets_bottom));
            g.setPaint(tp);
            g.fillRect(iinsets_left, iinsets_top, width - iinsets_right - iinsets_left, height - iinsets_top - iinsets_bottom);
        }

        // Only the copy made at the start is disposed. Its paint changes never reach the caller's
        // `Graphics`.
        g.dispose();
    }
}
