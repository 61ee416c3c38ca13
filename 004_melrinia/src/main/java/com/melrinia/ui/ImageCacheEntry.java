/*
 * Holds one cached image together with the graphics configuration, size and argument array it was
 * made for; matches tells whether a new request with those inputs can reuse the stored image. The
 * image is set after construction, so getImage returns null until setImage is called.
 */
package com.melrinia.ui;

import java.awt.GraphicsConfiguration;
import java.awt.Image;

class ImageCacheEntry {
  private GraphicsConfiguration configuration;
  private Object [] args;
  private Image image;
  private int width;
  private int height;
  
  ImageCacheEntry(GraphicsConfiguration configuration, int width, int height, Object []args) {
    this.configuration = configuration;
    this.args = args;
    this.width = width;
    this.height = height;
  }
  
  public void setImage(Image image) {
    this.image = image;
  }
  
  public Image getImage() {
    return this.image;
  }

  /**
   * Sizes must be equal and configurations equal by equals, where null matches only null; args
   * match when both are null or when they have the same length and equal elements, compared from
   * the last element to the first.
   */
  public boolean matches(GraphicsConfiguration configuration, int width, int height, Object []args) {
    if((this.width != width) || (this.height != height) || 
       ((this.configuration != null && !this.configuration.equals(configuration)) || 
           this.configuration == null && configuration != null))
    {
      return false;
    }
    if(this.args == null && args == null) {
      return true;
    }
    if(this.args == null || args == null || this.args.length != args.length) {
      return false;
    }
    for(int i = args.length - 1; i >= 0; i--) {
      if(!this.args[i].equals(args[i])) {
        return false;
      }
    }
    return true;
  }
}
