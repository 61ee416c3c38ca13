/*
 * Image filter that turns each pixel gray by averaging its three color channels and keeping alpha;
 * one fixed pixel value passes through unchanged.
 */
package com.melrinia.ui;

import java.awt.image.RGBImageFilter;

class GrayscaleFilter extends RGBImageFilter {
  public GrayscaleFilter() {
    canFilterIndexColorModel = true;
  }

  public int filterRGB(int x, int y, int rgb) {
    if (rgb==-3355444) {
      return rgb;
    }
    int a = rgb & 0xff000000;
    int gray = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
    return a | (gray << 16) | (gray << 8) | gray;
  }
}
