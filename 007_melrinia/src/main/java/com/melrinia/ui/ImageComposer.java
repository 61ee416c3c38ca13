package com.melrinia.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Lays one animation frame over another: FlickerPanel builds each of its frames by composing the
 * images of the lit parts.
 */
class ImageComposer {
	private final Image under;
	private final Image over;

	ImageComposer(Image under, Image over) {
		this.under = under;
		this.over = over;
	}

	/**
	 * Draws the second image over the first into a new image as large as both.
	 */
	Image compose() {
		if (over == null) return under;
		int w = Math.max(under.getWidth(null), over.getWidth(null));
		int h = Math.max(under.getHeight(null), over.getHeight(null));
		BufferedImage result = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(under, 0, 0, null);
		g.drawImage(over, 0, 0, null);
		g.dispose();
		return result;
	}
}
