/*
 * Paints a border by cutting a source image into nine slices. Corners are copied at their own
 * size, while edges and the center are tiled with a texture rather than stretched. Areas up to
 * 20000 pixels are rendered once into an image cached per border instance and size, then drawn
 * from there; larger areas are painted straight onto the target. sliceInsets decide where the
 * image is cut; borderInsets only set what getBorderInsets reports.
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

public class NineSliceBorder implements Border, UIResource {
  private static final ImageCache imageCache = new ImageCache();
  private Image image;
  private Insets borderInsets;
  private Insets sliceInsets;
  private boolean fillCenter;
  /**
   * Cache key that holds this border, so cached buffers are tied to this instance.
   */
  private Object[] cacheKey = new Object[] {this};

  public NineSliceBorder(Image image, Insets sliceInsets, Insets borderInsets, boolean fillCenter) {
    this.image = image;
    this.sliceInsets = sliceInsets;
    this.borderInsets = borderInsets;
    this.fillCenter = fillCenter;
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }

  @Override
  public Insets getBorderInsets(Component c) {
    // A copy is returned so that callers who change the insets don't alter this border's stored
    // values.
    return (Insets) borderInsets.clone();
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    if (image != null) {
      if (width <= 0 || height <= 0) {
        return;
      }

      // Painting is skipped when the border lies wholly outside the clip.
      if (!g.getClipBounds().intersects(x, y, width, height)) {
        return;
      }

      // large areas are painted directly, smaller ones go through the image cache
      final int acceleratedAreaLimit = 20000;
      // Example: 100 x 150 = 15000 goes through the cache, while 200 x 120 = 24000 is painted
      // directly.
      if (width * height > acceleratedAreaLimit) {
        // The translation lets paintSlices draw at the origin; the reverse translation restores
        // the caller's coordinates.
        g.translate(x, y);
        this.paintSlices(c, g, width, height);
        g.translate(-x, -y);
      } else {
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        Image buffer = imageCache.getImage(gc, width, height, this.cacheKey);
        // Counts draw passes. The loop repeats while a volatile buffer reports lost contents, for
        // at most three passes in all.
        int paintCounter = 0;

        do {
          boolean repaint = false;
          if (buffer instanceof VolatileImage) {
            // An incompatible volatile buffer is flushed and dropped so a new one is made below. A
            // restored one is still usable but lost its pixels, so it must be redrawn.
            switch (((VolatileImage) buffer).validate(gc)) {
              case VolatileImage.IMAGE_INCOMPATIBLE:
                ((VolatileImage) buffer).flush();
                buffer = null;
                break;
              case VolatileImage.IMAGE_RESTORED:
                repaint = true;
            }
          }

          if (buffer == null) {
            // Without a graphics configuration a premultiplied ARGB image is created; otherwise a
            // translucent image compatible with the device.
            if (gc == null) {
              buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
            } else {
              buffer = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
            }

            imageCache.setImage(gc, width, height, this.cacheKey, buffer);
            repaint = true;
          }

          // A buffer taken from the cache is drawn as is. Slices are painted only into a new or
          // restored buffer.
          if (repaint) {
            Graphics g2 = buffer.getGraphics();
            this.paintSlices(c, g2, width, height);
            g2.dispose();
          }

          this.drawImage(g, x, y, buffer);
        } while (buffer instanceof VolatileImage && ((VolatileImage) buffer)
            .contentsLost() && ++paintCounter < 3);
      }

    }
  }

  private void drawImage(Graphics g, int x, int y, Image buffer) {
    g.drawImage(buffer, x, y, null);
  }

  private void paintSlices(Component c, Graphics g, int targetWidth, int targetHeight) {
    // Drawing happens on a copy of the graphics, so the paint set here doesn't reach the caller.
    // The copy is disposed on both exits.
    Graphics2D g2d = (Graphics2D) g.create();
    // The converted image replaces the field, and the steps below rely on it being a
    // BufferedImage.
    this.image = StateIcon.toBufferedImage(this.image);
    BufferedImage im = (BufferedImage) this.image;
    int bottom;
    int right;
    int left;
    int top;
    int imageWidth;
    int imageHeight;
    top = this.sliceInsets.top;
    left = this.sliceInsets.left;
    bottom = this.sliceInsets.bottom;
    right = this.sliceInsets.right;
    imageWidth = im.getWidth();
    imageHeight = im.getHeight();
    // At exact size with center fill, no slicing is needed, so the whole image is drawn once.
    if (fillCenter && targetWidth == imageWidth && targetHeight == imageHeight) {
      g2d.drawImage(im, 0, 0, c);
      g2d.dispose();
      return;
    }
    // When a dimension equals the image's, the whole image span goes to the left (or top) slice
    // and the opposite slice is emptied. That axis is then copied without tiling.
    if (targetWidth == imageWidth) {
      left = imageWidth;
      right = 0;
    }
    if (targetHeight == imageHeight) {
      top = imageHeight;
      bottom = 0;
    }

    // When the target is smaller than both slices, the space is split between them. Example: left
    // 10, right 10 and width 15 give left 7 and right 8.
    if (targetWidth < left + right) {
      left = Math.min(left, targetWidth / 2);
      right = targetWidth - left;
    }

    if (targetHeight < top + bottom) {
      top = Math.min(top, targetHeight / 2);
      bottom = targetHeight - top;
    }
    
    // Corners are copied one to one from the matching image corners.
    if (top > 0 && left > 0) {
      g2d.drawImage(im, 0, 0, left, top, 0, 0, left, top, c);
    }

    if (top > 0 && right > 0) {
      g2d.drawImage(im, targetWidth - right, 0, targetWidth, top, imageWidth - right, 0, imageWidth, top, c);
    }

    if (bottom > 0 && left > 0) {
      g2d.drawImage(im, 0, targetHeight - bottom, left, targetHeight, 0, imageHeight - bottom, left, imageHeight, c);
    }

    if (bottom > 0 && right > 0) {
      g2d.drawImage(im, targetWidth - right, targetHeight - bottom, targetWidth, targetHeight, imageWidth - right, imageHeight - bottom, imageWidth, imageHeight, c);
    }
    
    Object oldPaint = null;
    // Edges tile the source strip between the slices. The texture rectangle is anchored at the
    // slice start so the tiles line up. Example: an image 30 wide with left and right 10 fills 80
    // target pixels with eight 10-pixel tiles. The image-size checks keep each subimage non-empty.
    if (top > 0 && left + right < targetWidth && imageWidth > right + left) {
      BufferedImage fillImage = im.getSubimage(left, 0, imageWidth - right - left, top);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(left, 0, imageWidth - left - right, top)));
      g2d.fillRect(left, 0, targetWidth - left - right, top);
    }

    if (bottom > 0 && left + right < targetWidth && imageHeight > bottom && imageWidth > right + left) {
      BufferedImage fillImage = im.getSubimage(left, imageHeight - bottom, imageWidth - right - left, bottom);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(left, targetHeight - bottom, imageWidth - left - right, bottom)));
      g2d.fillRect(left, targetHeight - bottom, targetWidth - left - right, bottom);
    }

    if (left > 0 && top + bottom < targetHeight && imageHeight > top + bottom) {
      BufferedImage fillImage = im.getSubimage(0, top, left, imageHeight - top - bottom);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(0, top, left, imageHeight - top - bottom)));
      g2d.fillRect(0, top, left, targetHeight - top - bottom);
    }

    if (right > 0 && top + bottom < targetHeight && imageWidth > right && imageHeight > top + bottom) {
      BufferedImage fillImage = im.getSubimage(imageWidth - right, top, right, imageHeight - top - bottom);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(targetWidth - right, top, right, imageHeight - top - bottom)));
      g2d.fillRect(targetWidth - right, top, right, targetHeight - top - bottom);
    }

    // The center is filled only when fillCenter is set and the image still has a middle region
    // after the slices.
    if (fillCenter && left + right < imageWidth && top + bottom < imageHeight) {
      BufferedImage fillImage = im.getSubimage(left, top, imageWidth - right - left, imageHeight - top - bottom);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(left, top,imageWidth-right-left, imageHeight-top-bottom)));
      g2d.fillRect(left, top, targetWidth - right - left, targetHeight - top - bottom);
    }
    g2d.dispose();

  }
}
