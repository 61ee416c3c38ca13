/*
 * Paints a nine-slice border from one image: the four corners are copied at natural size, while
 * the edges and the centre are tiled with TexturePaint to fill any component size. Small areas are
 * painted once into an offscreen image kept in a static ImageCache keyed by graphics
 * configuration, size and this border, then copied onto the component; large areas are painted
 * straight onto the component's graphics.
 */
package com.melrinia.ui;

import com.melrinia.util.ImageCache;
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

public class SlicedImageBorder implements Border, UIResource {
    /**
     * One cache shared by all instances; the per-instance cacheKey keeps each border's buffers
     * apart.
     */
    private static final ImageCache imageCache = new ImageCache();
    private Image image;
    private Insets borderInsets;
    private Insets sliceInsets;
    private boolean paintCenter;
    /**
     * Holds this border as its only element, so cache entries are found by border identity
     * together with gc, width and height.
     */
    private Object[] cacheKey = new Object[] {this};

    public SlicedImageBorder(Image image, Insets sliceInsets, Insets borderInsets, boolean paintCenter) {
        this.image = image;
        this.sliceInsets = sliceInsets;
        this.borderInsets = borderInsets;
        this.paintCenter = paintCenter;
    }
    
    public boolean isBorderOpaque() {
        return false;
    }
    
    public Insets getBorderInsets(Component c) {
        // A clone is returned because the same Insets object can be shared between borders and
        // used as slice insets too.
        return (Insets) borderInsets.clone();
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        // Nothing is drawn when the border lies entirely outside the clip.
        if (!g.getClipBounds().intersects(x, y, w, h)) {
            return;
        }

        // For example, 100 by 150 is 15000 pixels and goes through the cache, while 200 by 150 is
        // 30000 and is painted directly.
        if (w * h > 20000) { // larger than 20000 pixels
            // big area to cover, it may be more economical to render directly to 
            // graphic context then to render to offscreen and compose 
            // it on graphic context
            g.translate(x, y);
            // Translating makes paintSlices work from a 0,0 origin; the reverse translate restores
            // the caller's coordinates.
            paintSlices(c, g, w, h);
            g.translate(-x, -y);
            return;
        }

        // try to paint from cache
        GraphicsConfiguration gc = c.getGraphicsConfiguration();

        Image buffer = imageCache.getImage(gc, w, h, cacheKey);
        // Counts passes through the loop below, which repeats only while a VolatileImage has lost
        // its contents, up to three passes; a BufferedImage leaves after one pass.
        int attempts = 0;

        // if buffer is incompatible, recreate it; if its contents were restored, repaint them
        do {
            boolean needsPaint = false;
            if (buffer instanceof VolatileImage) {
                // IMAGE_RESTORED means the surface came back empty and must be repainted, while
                // IMAGE_INCOMPATIBLE means it no longer fits this configuration and is discarded
                // so a new one is made.
                switch (((VolatileImage) buffer).validate(gc)) {
                case VolatileImage.IMAGE_RESTORED:
                    needsPaint = true;
                    break;
                case VolatileImage.IMAGE_INCOMPATIBLE:
                    ((VolatileImage) buffer).flush();
                    buffer = null;
                    break;
                }
            }
            if (buffer == null) {
                if (gc == null) {
                    // With no graphics configuration, for example before the component is
                    // displayable, a premultiplied ARGB image keeps transparent parts of the
                    // border transparent.
                    buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
                } else {
                    buffer = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
                }
                // Stored under this size and configuration, so the next paint of the same size
                // reuses the buffer without repainting it.
                imageCache.setImage(gc, w, h, cacheKey, buffer);
                needsPaint = true;
            }
            if (needsPaint) {
                Graphics bg = buffer.getGraphics();
                paintSlices(c, bg, w, h);
                bg.dispose();
            }
            drawCachedImage(g, x, y, buffer);
        } while ((buffer instanceof VolatileImage) && ((VolatileImage) buffer).contentsLost() && ++attempts < 3);
    }    

    private void drawCachedImage(Graphics g, int x, int y, Image buffer) {
        g.drawImage(buffer, x, y, null);
    }
    
    /**
     * Paints the border image split to 9 slices
     * 
     * @param c component to paint border for
     * @param g graphics context
     * @param width width of the border
     * @param height height of the border
     */
    private void paintSlices(Component c, Graphics g, int width, int height) {
        // Works on a copy of the graphics so the paints set below never leak into the caller's
        // context.
        Graphics2D g2d = (Graphics2D) g.create();

        // The converted image is stored back in the field, so later paints start from it.
        image = StateIcon.toBufferedImage(image);
        BufferedImage bi = (BufferedImage) image;        
        
        int top = sliceInsets.top;
        int left = sliceInsets.left;
        int bottom = sliceInsets.bottom;
        int right = sliceInsets.right;

        int origWidth = bi.getWidth(); 
        int origHeight = bi.getHeight();
            
        // At exactly the image's natural size with the centre wanted, the whole image is drawn
        // once and no slicing is done.
        if (paintCenter && width == origWidth && height == origHeight) {
            g2d.drawImage(bi, 0, 0, c);
            g2d.dispose();
            return;
        }
            
         
        // adjust insets for components of the hard size
        if (width == origWidth) {
            // When the width equals the image width, the whole width becomes the left slice. With
            // a 20-pixel image and width 20, left is 20 and right 0, so the edge and centre fills
            // are skipped because left plus right is not below width.
            left = origWidth;
            right = 0;
        }

        if (height == origHeight) {
            top = origHeight;
            bottom = 0;
        }

        // adjust slices for small component
        if (width < (left+right)) {
            // Slices are shrunk to fit. With left 6, right 6 and width 10, left becomes 5 and
            // right 5; with width 7, left becomes 3 and right 4.
            left = Math.min(left, width / 2);
            right = width - left; 
        }

        if (height < (top+bottom)) {
            top = Math.min(top, height / 2);
            bottom = height - top; 
        }

        // corners
        if (top > 0 && left > 0) {
            // top-left
            g2d.drawImage(bi,
                0, 0, left, top, // destination
                0, 0, left, top, // source
                c
            );
        }

        // Each corner copies the same-sized block from the matching image corner and is skipped
        // when either of its sides is zero.
        if (top > 0 && right > 0) {
            // top-right
            g2d.drawImage(bi,
                width - right, 0, width, top, // destination
                origWidth - right, 0, origWidth, top, // source
                c
            );
        }

        if (bottom > 0 && left > 0) {
            // bottom-left
            g2d.drawImage(bi,
                0, height - bottom, left, height, // destination
                0, origHeight - bottom, left, origHeight, // source
                c
            );
        }
            
        if (bottom > 0 && right > 0) {
            // bottom-right
            g2d.drawImage(bi,
                width - right, height - bottom, width, height, // destination
                origWidth - right, origHeight - bottom, origWidth, origHeight, // source
                c
            );
        }

        // horizontal borders
        TexturePaint topTexture = null;
        TexturePaint bottomTexture = null;

        // The texture's anchor rectangle starts at x = left, so tiles line up with the slice edge,
        // and the conditions keep both the source strip and the filled area at a positive width.
        if (top > 0 && (left + right) < width && origWidth > (right + left)) {
            BufferedImage ti = bi.getSubimage(left, 0, origWidth - right - left, top);
            topTexture = new TexturePaint(ti, new Rectangle(left, 0, origWidth - left - right, top));
             // top border
            g2d.setPaint(topTexture);
            g2d.fillRect(left, 0, width - left - right, top);
        }
        
        // The texture is anchored at height - bottom, so the bottom strip tiles from the top of
        // its own band.
        if (bottom > 0 && (left + right) < width && origHeight > bottom && origWidth > (right + left)) {
            BufferedImage bti = bi.getSubimage(left, origHeight - bottom, origWidth - right - left, bottom);
            bottomTexture = new TexturePaint(bti, new Rectangle(left, height - bottom, origWidth - left - right, bottom));
            // bottom border
            g2d.setPaint(bottomTexture);
            g2d.fillRect(left, height - bottom, width - left - right, bottom);
        }
        
        // vertical borders
        TexturePaint leftTexture = null;
        TexturePaint rightTexture = null;

        // Left and right edges tile vertically from y = top, under the same rule that the source
        // and target heights stay positive.
        if (left > 0 && (top + bottom) < height && origHeight > (top + bottom)) {
            BufferedImage li = bi.getSubimage(0, top, left, origHeight - top - bottom);
            leftTexture = new TexturePaint(li, new Rectangle(0, top, left, origHeight - top - bottom));
             // left border
            g2d.setPaint(leftTexture);
            g2d.fillRect(0, top, left, height - top - bottom);
        }

        if (right > 0 && (top + bottom) < height && origWidth > right && origHeight > (top + bottom)) {
            BufferedImage ri = bi.getSubimage(origWidth - right, top, right, origHeight - top - bottom);
            rightTexture = new TexturePaint(ri, new Rectangle(width - right, top, right, origHeight - top - bottom));
             // right border
            g2d.setPaint(rightTexture);
            g2d.fillRect(width - right, top, right, height - top - bottom);
        }

        
        // The centre tile is the image's middle region, repeated across the whole interior between
        // the four slices.
        if (paintCenter && left + right < origWidth && top + bottom < origHeight) {
            BufferedImage ci = bi.getSubimage(left, top, origWidth - right - left, origHeight - top - bottom);            
            TexturePaint paint = new TexturePaint(ci, new Rectangle(left, top, origWidth - right - left, origHeight - top - bottom));
            g2d.setPaint(paint);
            g2d.fillRect(left, top, width - right - left, height - top - bottom);
        }
        g2d.dispose();
    }    
}
