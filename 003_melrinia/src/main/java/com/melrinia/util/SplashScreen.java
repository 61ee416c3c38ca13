package com.melrinia.util;

import com.melrinia.awtx.ImageLoader;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;

public class SplashScreen {

     
  private static SplashScreen instance;
  /**
   * Created once per instance with a new JFrame as owner; hide disposes it but keeps the
   * reference.
   */
  private Window window = new Window(new JFrame());

  private SplashScreen() {
  }

  public static SplashScreen getInstance() {
    if (instance == null)
      instance = new SplashScreen();
    return instance;
  }

  public void show() {
    try {
      BufferedInputStream bis = new BufferedInputStream(getClass().getResourceAsStream("splash.gif"));
      try {
        byte[] imgData = readAll(bis);
        ImageLoader loader = new ImageLoader("splash", imgData);
        CopyrightLabel label = new CopyrightLabel(loader);

        Dimension screenSize = window.getToolkit().getScreenSize();
        window.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        int width = loader.getImage().getWidth(null);
        int height = loader.getImage().getHeight(null);
        window.setSize(width, height);
        // Centres the window: a 1920x1080 screen and a 400x300 image give location (760, 390).
        window.setLocation(screenSize.width / 2 - width / 2,
                           screenSize.height / 2 - height / 2);
        window.add(label);
        window.show();
      }
      finally {
        bis.close();
      }
    }
    catch (IOException e) {
    }
  }

  public void hide() {
    if (window != null) {
      window.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      window.hide();
      window.dispose();
    }
  }

  /**
   * Reads in 256-byte chunks until read returns -1 and closes the stream it was given, even when
   * reading fails.
   */
  private byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BufferedInputStream bis = new BufferedInputStream(is);
    try {
      byte[] buf = new byte[256];
      int r;
      while ( (r = bis.read(buf)) != -1) {
        baos.write(buf, 0, r);
      }
      return baos.toByteArray();
    }
    finally {
      bis.close();
      baos.close();
    }
  }

}
