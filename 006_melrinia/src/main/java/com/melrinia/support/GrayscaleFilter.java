/*
 * Image filter that turns each pixel gray and then darkens it toward black by percent, or lightens
 * it toward white when negative is set. A pixel exactly equal to keyRgb, alpha included, passes
 * through unchanged.
 */
package com.melrinia.support;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

public class GrayscaleFilter extends RGBImageFilter{

	private boolean negative;
	private int percent;
	private int keyRgb;

	public GrayscaleFilter(boolean negative, int percent, int keyRgb){
		this.negative = negative;
		this.percent = percent;
		this.keyRgb = keyRgb;
		this.canFilterIndexColorModel = true;
	}

	public GrayscaleFilter(boolean negative, int percent, Color keyColor){
		this.negative = negative;
		this.percent = percent;
		this.keyRgb = keyColor.getRGB();
		this.canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		if (rgb == keyRgb) return rgb;

		//  Convert the pixel to grayscale
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = (rgb >> 0) & 0xFF;

		// Weighted luminance: pure red 255 gives 76. With percent 40 that becomes 76*60/100 = 45,
		// or with negative 255-(255-76)*60/100 = 148.
		r = g = b = (int) (0.3 * r + 0.59 * g + 0.11 * b);
		if( negative ){
			r = g = b = 255-(255-r)*(100-percent)/100;
		}else{
			r = g = b = r*(100-percent)/100;
		}
		// Clamping matters only when percent is outside 0..100; for example, percent -10 can push
		// a value past 255 or, in negative mode, below 0.
		if( r>=0x100 ) r=0xFF;
		if( r<0x00 ) r=0x00;
		if( g>=0x100 ) g=0xFF;
		if( g<0x00 ) g=0x00;
		if( b>=0x100 ) b=0xFF;
		if( b<0x00 ) b=0x00;
		// The original alpha byte is kept.
		rgb = (rgb & 0xFF000000) | (r << 16) | (g << 8) | (b << 0);

		return rgb;
	}
}
