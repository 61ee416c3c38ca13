/*
 * Grays out images while leaving one chosen color untouched: createFilteredImage runs the image
 * source through this filter, and filterRGB passes each pixel either unchanged or on to
 * GrayFilter's conversion.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;

import javax.swing.GrayFilter;

public class KeepColorGrayFilter extends GrayFilter {
    private Color keptColor;

    public KeepColorGrayFilter(boolean brighter, int percent) {
        super(brighter, percent);
    }

    public int filterRGB(int x, int y, int rgb) {
        // The match is on the full ARGB int, so alpha must agree too; with no kept color set,
        // every pixel is grayed.
        if (keptColor != null && rgb == keptColor.getRGB()) {
            return rgb;
        }
        else {
            return super.filterRGB(x, y, rgb);
        }
    }

    public Image createFilteredImage(Image image) {
        FilteredImageSource fis = new FilteredImageSource(image.getSource(), this);
        return Toolkit.getDefaultToolkit().createImage(fis);
    }

    public Color getKeptColor() {
        return keptColor;
    }

    public void setKeptColor(Color keptColor) {
        this.keptColor = keptColor;
    }
}
