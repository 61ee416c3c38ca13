/*
 * Image filter that turns each pixel gray with 0.3/0.59/0.11 channel weights and keeps its alpha.
 * It then darkens the tone by percent, or, when inverted, moves it toward white by percent.
 */
package com.melrinia.ui;

import java.awt.image.RGBImageFilter;

class GrayscaleFilter2 extends RGBImageFilter {

    private boolean inverted;
    private int percent;

    public GrayscaleFilter2(boolean isInverted, int percent) {
		inverted = isInverted;
	this.percent = percent;
        // Lets RGBImageFilter filter an indexed image's colour map entries instead of each pixel.
        canFilterIndexColorModel = true;
    }

    public int filterRGB(int x, int y, int rgb) {
	// Opaque 0xffcccccc pixels pass through unchanged.
	if(rgb ==  0xffcccccc)
		return rgb;
        int gray = (int)((0.3 * ((rgb >> 16) & 0xff)
                        + 0.59 * ((rgb >> 8) & 0xff)
                        + 0.11 * ((rgb) & 0xff)));

	int newTone;
	if (inverted) {
		// For example, gray 100 at percent 50 gives 255-155*50/100 = 178.
		newTone = 255-(255-gray)*(100-percent)/100;
	}	else {
		newTone = gray*(100-percent)/100;
	}

	if(newTone<0) {
		newTone = 0;
	}
	if(newTone>255) {
		newTone=255;
	}
	
        return (rgb & 0xff000000) | (newTone << 16)
                                  | (newTone << 8) | (newTone << 0);
    }
}
