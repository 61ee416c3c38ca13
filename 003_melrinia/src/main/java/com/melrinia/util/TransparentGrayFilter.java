/*
 * Gray filter that leaves any pixel exactly equal to the keep color unchanged, and applies itself
 * to a whole image through createFilteredImage. When no keep color is set, every pixel is grayed.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;

import javax.swing.GrayFilter;

public class TransparentGrayFilter extends GrayFilter {
  private Color keepColor;
  
  public TransparentGrayFilter(boolean percent, int p) {super(percent,p);}

  public int filterRGB(int x,int y,int rgb) {
    return (keepColor==null || rgb!=keepColor.getRGB()) ? super.filterRGB(x,y,rgb):rgb;
  }

  public Image createFilteredImage(Image src) {
    return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(src.getSource(),this));
  }

  public Color getKeepColor() {return keepColor;}
  public void setKeepColor(Color val) {keepColor=val;}
}
