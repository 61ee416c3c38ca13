/*
 * Declares how callers obtain an AWT image from a suite name and a file name.
 */
package com.melrinia.ui;

import java.awt.Image;

public interface ImageLoader {
    public Image loadImage(String suiteName, String fileName);
}
