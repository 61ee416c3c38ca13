/*
 * Turns each pixel gray by averaging red, green and blue while keeping alpha; opaque 0xFFCCCCCC
 * pixels pass through unchanged.
 */
package com.melrinia.awtx;

import java.awt.image.RGBImageFilter;

class GrayscaleFilter extends RGBImageFilter {
  
  public GrayscaleFilter() {
    canFilterIndexColorModel = true;
  }

  @Override
  public int filterRGB(int x, int y, int argb) {
    if (argb == 0xFFCCCCCC) return argb;
        
    int alpha = argb & 0xFF000000;
    int r = (argb >> 16) & 0xFF;
    int g = (argb >> 8) & 0xFF;
    int b = argb & 0xFF;
        
    // Integer division truncates: 10, 20 and 31 give 61/3 = 20.
    int l = (r + g + b) / 3;

    return alpha | (l << 16) | (l << 8) | l;
  }
}
