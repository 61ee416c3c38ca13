/*
 * Holds an Image with a name and, whenever it is given image bytes or a new image, blocks until
 * the image is fully loaded through a shared MediaTracker. Image data comes from a byte array,
 * from a class-path resource read byte by byte into memory, or from a caller-supplied Image. A
 * failed or interrupted load leaves the image null.
 */
package com.melrinia.ui;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageHolder {
  private Image image;
  private String name = "";

  /**
   * One tracker is shared by every instance; waitForImage locks it so concurrent loads don't mix
   * their ID 0 entries.
   */
  private static MediaTracker tracker = new MediaTracker(new Canvas());

  public ImageHolder() {
  }
  public ImageHolder(Image image) {
    // This constructor stores the image without waiting for it to load, unlike setNameAndImage.
    this.image = image;
  }
  public ImageHolder(String name, byte[] data) {
    this.name = name;
    loadImageBytes(data);
  }
  public ImageHolder(Class resourceClass, String resourceName) {
    // A null resource name creates an image from an empty byte array and keeps the empty name.
    if (resourceName == null) {
      loadImageBytes(new byte[0]);
    } else {
      this.name = resourceName;
      loadFromResource(resourceClass, resourceName);
    }
  }

  public Image getImage() {
    return image;
  }

  public String getName() {
    return name;
  }

  public void setNameAndImage(String name, Image image) {
    this.name = name;
    this.image = image;
    waitForImage();
  }

  private void loadFromResource(Class resourceClass, String resourceName) {
    InputStream in = null;
    ByteArrayOutputStream out = null;
    try {
      in = resourceClass.getResourceAsStream(resourceName);
      // A missing resource and any read error end in the catch below, leaving image as it was,
      // null for a new holder.
      if (in == null) {
        throw new IOException("No resource found for " + resourceName);
      }
      out = new ByteArrayOutputStream();
      int buf;
      while ((buf = in.read()) >= 0) {
        out.write(buf);
      }
      in.close();
      in = null;
      byte[] data = out.toByteArray();
      out.close();
      out = null;
      loadImageBytes(data);
    } catch (IOException e) {
      // ignore
    }
  }

  private void loadImageBytes(byte[] data) {
    image = Toolkit.getDefaultToolkit().createImage(data);
    waitForImage();
  }

  private void waitForImage() {
    try {
      synchronized (tracker) {
        tracker.addImage(image, 0);
        tracker.waitForID(0);
        // The error state is read before the image is removed, so it still refers to this image.
        boolean failed = tracker.isErrorID(0);
        tracker.removeImage(image, 0);
        if (failed) {
          image = null;
        }
      }
    } catch (InterruptedException e) {
      image = null;
    }
  }
}
