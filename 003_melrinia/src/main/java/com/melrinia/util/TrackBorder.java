package com.melrinia.util;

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
 * TrackBorder implements Border interface of the java swing package.
 * Paints the border from slices of an image.
 */
public class TrackBorder implements Border, UIResource {

	private Insets borderInsets;

	private Insets sliceInsets;

	private Image image;

	private boolean paintCenter;

	/**
	 * The array holds this border, so cached buffers are keyed per border instance.
	 */
	private Object[] cacheKey = { this };

	private static final ImageCache imageCache = new ImageCache();

	/**
	 * Constructor including the following parameters: 
	 * image, slice insets, border insets and boolean trigger for the center of the image.
	 * 
	 * @param img
	 *            image
	 * @param sliceInsets 
	 *            slice insets
	 * @param borderInsets 
	 *            border insets
	 * @param paintCenter 
	 *            trigger for the center of the image
	 */
	public TrackBorder(Image img, Insets sliceInsets, Insets borderInsets,
			boolean paintCenter) {
		this.image = img;
		this.sliceInsets = sliceInsets;
		this.borderInsets = borderInsets;
		this.paintCenter = paintCenter;
	}

	/**
	 * Returns a border opaque state.
	 */
	@Override
	public boolean isBorderOpaque() {
		return false;
	}

	/**
	 * Returns a border insets.
	 *
	 * @param c Component
	 */
	@Override
	public Insets getBorderInsets(Component c) {
		return (Insets) borderInsets.clone();
	}

	/**
	 * Paints border.
	 *
	 * @param c Component
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param width int
	 * @param height int
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {

		// There is nothing to paint without an image or on an empty area.
		if (image == null || width <= 0 || height <= 0) {
			return;
		}

		Rectangle clip = g.getClipBounds();
		// The step is skipped when the border lies entirely outside the clip.
		if (!clip.intersects(x, y, width, height)) {
			return;
		}

		// Separate handling for big areas -- no buffering.
		if (width * height > 20000) {
			g.translate(x, y);
			paintSlices(c, g, width, height);
			g.translate(-x, -y);
			return;
		}

		// Try to get the buffer from the cache and paint the buffered area.
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		Image buffer = imageCache.getImage(gc, width, height, cacheKey);
		int numRetries = 0;
		// A volatile buffer can lose its contents while drawing. The loop makes at most three
		// passes in all.
		do {
			boolean createImage = false;
			if (buffer instanceof VolatileImage) {
				// IMAGE_RESTORED means the surface was kept but its pixels were lost, so it is
				// repainted. IMAGE_INCOMPATIBLE needs a new image.
				switch (((VolatileImage) buffer).validate(gc)) {
				case VolatileImage.IMAGE_RESTORED:
					createImage = true;
					break;
				case VolatileImage.IMAGE_INCOMPATIBLE:
					((VolatileImage) buffer).flush();
					buffer = null;
					break;
				}
			}
			if (buffer == null) {
				// Without a configuration, a premultiplied ARGB image is used. Otherwise a
				// translucent compatible image is used, so the border keeps its transparency
				// either way.
				if (gc == null) {
					buffer = new BufferedImage(width, height,
							BufferedImage.TYPE_INT_ARGB_PRE);
				} else {
					buffer = gc.createCompatibleImage(width, height,
							Transparency.TRANSLUCENT);
				}
				// The new buffer is stored under this configuration, size and border key for later
				// paints.
				imageCache.setImage(gc, width, height, cacheKey, buffer);
				createImage = true;
			}
			if (createImage) {
				Graphics g2d = buffer.getGraphics();
				paintSlices(c, g2d, width, height);
				g2d.dispose();
			}
			drawImageAt(g, x, y, buffer);
		} while ((buffer instanceof VolatileImage)
				&& ((VolatileImage) buffer).contentsLost() && ++numRetries < 3);

	}

	private void drawImageAt(Graphics g, int x, int y, Image buffer) {
		g.drawImage(buffer, x, y, null);
	}

	private void paintSlices(Component c, Graphics g, int width, int height) {

		Graphics2D g2 = (Graphics2D) g.create();
		// The slices are taken from a BufferedImage copy of the image.
		image = ImageSlicer.toBufferedImage(image);
		BufferedImage buf = (BufferedImage) image;
		int top = sliceInsets.top;
		int left = sliceInsets.left;
		int bottom = sliceInsets.bottom;
		int right = sliceInsets.right;

		int imageHeight = buf.getHeight();
		int imageWidth = buf.getWidth();

		try {

			/*
			 * If the image fills the area exactly, just paint it.
			 */
			if (paintCenter && (width == imageWidth) && (height == imageHeight)) {
				g2.drawImage(buf, 0, 0, c);
				g2.dispose();
				return;
			}

			/*
			 * If there's only a vertical or horizontal slice, don't draw the
			 * center.
			 */
			if (width == imageWidth) {
				left = imageWidth;
				right = 0;
			}
			if (height == imageHeight) {
				top = imageHeight;
				bottom = 0;
			}

			/*
			 * If there's not enough room for the slices, then compress the
			 * image slices.
			 */
			if (width < left + right) {
				left = Math.min(left, width / 2);
				right = width - left;
			}
			if (height < top + bottom) {
				top = Math.min(top, height / 2);
				bottom = height - top;
			}

			if (top > 0 && left > 0) {
				// Draw the upper-left corner.
				g2.drawImage(buf, 0, 0, left, top, 0, 0, left, top, c);
			}
			if (top > 0 && right > 0) {
				// Draw the upper-right corner.
				g2.drawImage(buf, width - right, 0, width, top, imageWidth
						- right, 0, imageWidth, top, c);
			}
			if (bottom > 0 && left > 0) {
				// Draw the lower-left corner.
				g2.drawImage(buf, 0, height - bottom, left, height, 0,
						imageHeight - bottom, left, imageHeight, c);
			}
			if (bottom > 0 && right > 0) {
				// Draw the lower-right corner.
				g2.drawImage(buf, width - right, height - bottom, width, height,
						imageWidth - right, imageHeight - bottom, imageWidth,
						imageHeight, c);
			}

			// Fill the middle of upper grow box.
			if (top > 0 && (left + right < width) && (imageWidth > right + left)) {
				BufferedImage topCenter = buf.getSubimage(left, 0, imageWidth
						- right - left, top);
				g2.setPaint(new TexturePaint(topCenter, new Rectangle(left, 0,
						imageWidth - left - right, top)));
				g2.fillRect(left, 0, width - left - right, top);
			}

			// Fill the middle of the lower grow box.
			if (bottom > 0 && (left + right < width)
					&& (imageHeight > bottom) && (imageWidth > right + left)) {
				BufferedImage bottomCenter = buf.getSubimage(left, imageHeight
						- bottom, imageWidth - right - left, bottom);
				g2.setPaint(new TexturePaint(bottomCenter, new Rectangle(left,
						height - bottom, imageWidth - left - right, bottom)));
				g2.fillRect(left, height - bottom, width - left - right, bottom);
			}

			// Fill the middle of the left edge.
			if (left > 0 && (top + bottom < height)
					&& (imageHeight > top + bottom)) {
				BufferedImage leftCenter = buf.getSubimage(0, top, left,
						imageHeight - top - bottom);
				g2.setPaint(new TexturePaint(leftCenter, new Rectangle(0, top,
						left, imageHeight - top - bottom)));
				g2.fillRect(0, top, left, height - top - bottom);
			}

			// Fill the right edge.
			if (right > 0 && (top + bottom < height)
					&& (imageWidth > right)
					&& (imageHeight > top + bottom)) {
				BufferedImage rightCenter = buf.getSubimage(imageWidth
						- right, top, right, imageHeight - top - bottom);
				g2.setPaint(new TexturePaint(rightCenter, new Rectangle(width
						- right, top, right, imageHeight - top - bottom)));
				g2.fillRect(width - right, top, right, height - top - bottom);
			}

			// Fill the center of the image.
			if (paintCenter && ((left + right < imageWidth)
					&& (top + bottom < imageHeight))) {
				BufferedImage center = buf.getSubimage(left, top, imageWidth
						- right - left, imageHeight - top - bottom);
				g2.setPaint(new TexturePaint(center, new Rectangle(left, top,
						imageWidth - right - left, imageHeight - top - bottom)));
				g2.fillRect(left, top, width - right - left, height - top
						- bottom);
			}
		} finally {
			g2.dispose();
		}

	}

}
