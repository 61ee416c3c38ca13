package com.melrinia.ui;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadedImage {
      // Shared among all instances
  private static java.awt.MediaTracker tracker =
      new java.awt.MediaTracker(new Canvas());
  private Image image;
  private String name = "";

  /**
   * Constructs an empty image proxy.
   */
  public LoadedImage() {
  }

  public LoadedImage(Image image) {
    this.image = image;
  }

  /**
   * Creates an instance based on provided image data and a name it can be
   * identified by.
   *
   * @param name      image name
   * @param imageData image data
   */
  public LoadedImage(String name, byte[] imageData) {
    this.name = name;
    loadBytes(imageData);
  }

  /**
   * Creates an instance and loads {@link Image} using specified class and name.
   * If the name is null creates instance with empty image data.
   *
   * @param cls  java class used to retrieve image resource
   * @param name image name
   * @see Class#getResourceAsStream
   */
  public LoadedImage(Class cls, String name) {
    // A null name yields an image built from zero bytes, which awaitImage will most likely turn
    // into null.
    if (name == null) {
      // Impossible to load image: no filename
      loadBytes(new byte[0]);
    }
    else {
      this.name = name;
      loadResource(cls, name);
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
    awaitImage();
  }

  private void loadResource(Class cls, String name) {
    InputStream input = null;
    byte[] data = null;
    try {
      input = cls.getResourceAsStream(name);
      // A missing resource is reported as an IOException so it takes the same silent path as a
      // read failure.
      if (input == null) {
        throw new IOException("No resource found for " + name);
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int b;
      // Reads one byte at a time until read returns -1 at end of stream.
      while ((b = input.read()) >= 0) {
        baos.write(b);
      }
      input.close();

      data = baos.toByteArray();
      baos.close();
    }
    catch (IOException ioe) {
      // ignore
      return;
    }
    loadBytes(data);
  }

  private void loadBytes(byte[] bytes) {
    image = Toolkit.getDefaultToolkit().createImage(bytes);
    awaitImage();
  }

  private void awaitImage() {
    // Wait until image is loaded
    try {
      synchronized (tracker) {
        // The image is added, waited on and removed under ID 0; removal after the error check
        // keeps the tracker empty for the next caller.
        tracker.addImage(image, 0);
        tracker.waitForID(0);
        boolean error = tracker.isErrorID(0);
        tracker.removeImage(image, 0);
        // A load error leaves image null, so getImage returns null rather than a broken image.
        if (error) {
          image = null;
        }
      }
    }
    catch (java.lang.InterruptedException ie) {
      // Interruption also drops the image; the interrupt flag is not restored.
      image = null;
    }
  }

}
