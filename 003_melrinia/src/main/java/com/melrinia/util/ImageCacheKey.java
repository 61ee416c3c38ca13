/*
 * Pairs a cached image with the graphics configuration, size and parameter array it was made for.
 * A lookup compares a request against those four values through the overloaded equals.
 */
package com.melrinia.util;

import java.awt.GraphicsConfiguration;
import java.awt.Image;

class ImageCacheKey {

    private GraphicsConfiguration config;
    private Object[] params;
    private Image image;
    private int width, height;

    ImageCacheKey(GraphicsConfiguration config,
                  int width,
                  int height,
                  Object[] params) {
        this.config = config;
        this.params = params;
        this.width = width;
        this.height = height;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /**
     * This overload does not override Object.equals, so hash-based collections never call it. A
     * match needs equal width and height, and configs that are equal or both null. Params must be
     * both null, or equal in length with each element equal when compared from this key's side.
     */
    public boolean equals(GraphicsConfiguration config,
                          int width,
                          int height,
                          Object[] params) {
        if (this.width == width &&
                this.height == height &&
                (this.config != null && this.config.equals(config) ||
                        this.config == null && config == null)) {
            if (this.params == null && params == null) {
                return true;
            }
            if (this.params != null && params != null &&
                    this.params.length == params.length) {
                for (int i = params.length - 1; i >= 0; i--) {
                    if (!this.params[i].equals(params[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

}
