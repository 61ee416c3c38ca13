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

/**
 * Border that stretches an image by nine slices: four corners drawn as they are, edges and
 * optional center tiled to fit the target size.
 */
public class NineSliceBorder implements Border, UIResource {
  private static final ImageCache imageCache = new ImageCache();
  private Image image;
  private Insets borderInsets;
  private Insets sliceInsets;
  private boolean fillCenter;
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
    // A copy is returned so callers can change the insets without altering this border.
    return (Insets) borderInsets.clone();
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    if (image != null) {
      // An empty or negative area has nothing to paint, and creating a buffer of that size would
      // throw.
      if (width <= 0 || height <= 0) {
        return;
      }

      // Skips all work when the border lies wholly outside the clip.
      if (!g.getClipBounds().intersects(x, y, width, height)) {
        return;
      }

      // large areas are painted directly, smaller ones go through the image cache
      final int acceleratedAreaLimit = 20000;
      // For example 300 by 100 gives 30000, above the limit, so it is painted straight to g; 100
      // by 100 gives 10000 and goes through a cached buffer.
      if (width * height > acceleratedAreaLimit) {
        // paintSlices draws from the origin, so the graphics are shifted to (x, y) and then
        // shifted back.
        g.translate(x, y);
        this.paintSlices(c, g, width, height);
        g.translate(-x, -y);
      } else {
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        // The cache key holds this border, so each border instance gets its own cached buffer for
        // each size and configuration.
        Image buffer = imageCache.getImage(gc, width, height, this.cacheKey);
        int paintCounter = 0;

        do {
          boolean repaint = false;
          if (buffer instanceof VolatileImage) {
            // A volatile buffer can lose its contents; incompatible means it is dropped and
            // rebuilt, restored means it must be repainted.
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
            if (gc == null) {
              // With no graphics configuration, a premultiplied ARGB image keeps the transparency
              // of the slices.
              buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
            } else {
              buffer = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
            }

            // A new buffer is stored before painting so later calls reuse it.
            imageCache.setImage(gc, width, height, this.cacheKey, buffer);
            repaint = true;
          }

          if (repaint) {
            Graphics g2 = buffer.getGraphics();
            this.paintSlices(c, g2, width, height);
            g2.dispose();
          }

          // The loop redraws while the volatile contents were lost during the copy, at most three
          // times in all.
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
    Graphics2D g2d = (Graphics2D) g.create();
    // The image is resolved on first paint, and the result is kept in the field; the cast below
    // requires a BufferedImage.
    this.image = StateIcon.toBufferedImage(this.image);
    BufferedImage im = (BufferedImage) this.image;
    int eH;
    int sB;
    int sR;
    int sL;
    int sW;
    int sH;
    // The names do not match the sides: sL is the top slice, sR the left, eH the bottom and sB the
    // right.
    sL = this.sliceInsets.top;
    sR = this.sliceInsets.left;
    eH = this.sliceInsets.bottom;
    sB = this.sliceInsets.right;
    sW = im.getWidth();
    sH = im.getHeight();
    // When the target is exactly the image size and the center is filled, the image is drawn
    // whole.
    if (fillCenter && targetWidth == sW && targetHeight == sH) {
      g2d.drawImage(im, 0, 0, c);
      g2d.dispose();
      return;
    }
    // With an exact width match, the left slice takes the full image width and no right slice is
    // drawn; the same applies to height below.
    if (targetWidth == sW) {
      sR = sW;
      sB = 0;
    }
    if (targetHeight == sH) {
      sL = sH;
      eH = 0;
    }

    // Slices that would overlap are split so they fit. For example, a width of 10 with slices 8
    // and 8 gives left 5 and right 5.
    if (targetWidth < sR + sB) {
      sR = Math.min(sR, targetWidth / 2);
      sB = targetWidth - sR;
    }

    if (targetHeight < sL + eH) {
      sL = Math.min(sL, targetHeight / 2);
      eH = targetHeight - sL;
    }
    
    if (sL > 0 && sR > 0) {
      g2d.drawImage(im, 0, 0, sR, sL, 0, 0, sR, sL, c);
    }

    if (sL > 0 && sB > 0) {
      g2d.drawImage(im, targetWidth - sB, 0, targetWidth, sL, sW - sB, 0, sW, sL, c);
    }

    if (eH > 0 && sR > 0) {
      g2d.drawImage(im, 0, targetHeight - eH, sR, targetHeight, 0, sH - eH, sR, sH, c);
    }

    if (eH > 0 && sB > 0) {
      g2d.drawImage(im, targetWidth - sB, targetHeight - eH, targetWidth, targetHeight, sW - sB, sH - eH, sW, sH, c);
    }
    
    Object oldPaint = null;
    // The top edge is tiled only when there is room between the corners and the image has a middle
    // part wider than zero. The texture anchor lines the tiles up with the corner.
    if (sL > 0 && sR + sB < targetWidth && sW > sB + sR) {
      BufferedImage fillImage = im.getSubimage(sR, 0, sW - sB - sR, sL);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(sR, 0, sW - sR - sB, sL)));
      g2d.fillRect(sR, 0, targetWidth - sR - sB, sL);
    }

    if (eH > 0 && sR + sB < targetWidth && sH > eH && sW > sB + sR) {
      BufferedImage fillImage = im.getSubimage(sR, sH - eH, sW - sB - sR, eH);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(sR, targetHeight - eH, sW - sR - sB, eH)));
      g2d.fillRect(sR, targetHeight - eH, targetWidth - sR - sB, eH);
    }

    // The left edge tiles the image's middle rows over the target height between the top and
    // bottom slices.
    if (sR > 0 && sL + eH < targetHeight && sH > sL + eH) {
      BufferedImage fillImage = im.getSubimage(0, sL, sR, sH - sL - eH);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(0, sL, sR, sH - sL - eH)));
      g2d.fillRect(0, sL, sR, targetHeight - sL - eH);
    }

    if (sB > 0 && sL + eH < targetHeight && sW > sB && sH > sL + eH) {
      BufferedImage fillImage = im.getSubimage(sW - sB, sL, sB, sH - sL - eH);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(targetWidth - sB, sL, sB, sH - sL - eH)));
      g2d.fillRect(targetWidth - sB, sL, sB, targetHeight - sL - eH);
    }

    // The center tile is the part of the image left after removing all four slices, repeated
    // across the inner target area.
    if (fillCenter && sR + sB < sW && sL + eH < sH) {
      BufferedImage fillImage = im.getSubimage(sR, sL, sW - sB - sR, sH - sL - eH);
      g2d.setPaint(new TexturePaint(fillImage, new Rectangle(sR, sL,sW-sB-sR, sH-sL-eH)));
      g2d.fillRect(sR, sL, targetWidth - sB - sR, targetHeight - sL - eH);
    }
    g2d.dispose();

  }
}
