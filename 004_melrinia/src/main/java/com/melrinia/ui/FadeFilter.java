/*
 * Image filter that mixes each pixel with a key color: each channel becomes pixel*percent/100 plus
 * key*(100-percent)/100. Alpha is kept, and pixels equal to the key stay unchanged.
 */
package com.melrinia.ui;

import java.awt.image.RGBImageFilter;

class FadeFilter extends RGBImageFilter {
  private int percent;
  private int keyRgb;
  private int fadedR;
  private int fadedG;
  private int fadedB;

  public FadeFilter(int keyRgb, int percent) {
    this.percent = percent;
    this.keyRgb = keyRgb;
    // With percent 40 and a key channel of 200, this gives 120, so a pixel channel of 100 becomes
    // 40 + 120 = 160. For percent from 0 to 100, no channel goes over 255.
    fadedR = ((keyRgb >> 16) & 0xff) * (100 - percent) / 100;
    fadedG = ((keyRgb >> 8) & 0xff) * (100 - percent) / 100;
    fadedB = (keyRgb & 0xff) * (100 - percent) / 100;
    canFilterIndexColorModel = true;
  }

  public int filterRGB(int x, int y, int rgb) {
    if (rgb==keyRgb) {
      return rgb;
    }
    int r = ((rgb >> 16) & 0xff) * percent / 100;
    int g = ((rgb >> 8) & 0xff) * percent / 100;
    int b = (rgb & 0xff) * percent / 100;
    return (rgb & 0xff000000) | ((r + fadedR) << 16) | ((g + fadedG) << 8) | (b + fadedB << 0);
  }
}
