/*
 * Paints one slice of a strip image chosen by the component's state. The state is whether the
 * component is enabled, whether its window is active, and, for sliders, whether the value is being
 * dragged. A focus overlay slice is drawn on top while the component holds focus. The strip is
 * split lazily on the first paint or size query: ensureLoaded builds the icons, fills missing
 * states from the active ones and drops the source image. Static helpers convert any Image to a
 * BufferedImage, and focus is detected through reflection, falling back to hasFocus.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Icon whose image is a strip of state-specific icons plus an optional focus overlay.
 * <p>
 * The image is cut into <code>stateCount</code> equal parts, side by side if
 * <code>horizontal</code> is <code>true</code> and one above another otherwise.
 * The parts are used in this order: enabled in an active window, pressed (sliders only),
 * disabled in an active window, enabled in an inactive window, disabled in an inactive
 * window, and an overlay painted over the state icon while the component has focus.
 * Missing state icons are substituted with the enabled or disabled active icon.
 */
public class StateIcon implements javax.swing.Icon {
  /**
   * These indexes into icons follow the order of the parts in the strip.
   */
  private static final int ENABLED_ACTIVE_ICON = 0;
  private static final int PRESSED_ICON = 1;
  private static final int DISABLED_ACTIVE_ICON = 2;

  private static final int ENABLED_INACTIVE_ICON = 3;
  private static final int DISABLED_INACTIVE_ICON = 4;
  private static final int FOCUS_OVERLAY_ICON = 5;

  /**
   * This stays null until ensureLoaded runs; after fillMissingStates it always has six slots,
   * though the focus overlay slot may be null.
   */
  private Icon icons[];

  /**
   * This is set to null once split; the null check on icons stops ensureLoaded from splitting
   * again.
   */
  private Image image;

  private int stateCount;

  private boolean horizontal;

  public StateIcon(Image map, int stateCount, boolean horizontal) {
    this.image = map;
    this.stateCount = stateCount;
    this.horizontal = horizontal;
  }

  /**
   * The array is padded or cut to six slots, keeping the first min(length, 6) icons. Order
   * matters: the disabled-active slot is filled before the disabled-inactive slot copies it. With
   * a one-part strip, every state becomes slot 0 and no focus overlay is painted.
   */
  private void fillMissingStates() {
    Icon resized[];
    if (icons.length != FOCUS_OVERLAY_ICON + 1) {
      resized = new Icon[FOCUS_OVERLAY_ICON + 1];
      System.arraycopy(icons, 0, resized, 0, Math.min(icons.length, FOCUS_OVERLAY_ICON + 1));
    } else {
      resized = icons;
    }
    icons = resized;
    if (icons[PRESSED_ICON] == null) {
      icons[PRESSED_ICON] = icons[ENABLED_ACTIVE_ICON];
    }
    if (icons[DISABLED_ACTIVE_ICON] == null) {
      icons[DISABLED_ACTIVE_ICON] = icons[ENABLED_ACTIVE_ICON];
    }
    if (icons[ENABLED_INACTIVE_ICON] == null) {
      icons[ENABLED_INACTIVE_ICON] = icons[ENABLED_ACTIVE_ICON];
    }
    if (icons[DISABLED_INACTIVE_ICON] == null) {
      icons[DISABLED_INACTIVE_ICON] = icons[DISABLED_ACTIVE_ICON];
    }
  }

  /**
   * A pressed slice is used only for an enabled slider in an active window whose model reports
   * that its value is being adjusted. Other components pick from the same four enabled/disabled
   * and active/inactive slots.
   */
  private Icon selectIcon(Component c) {
    Icon icon;
    boolean active = isWindowActive(c);
    if (c instanceof JSlider) {
      JSlider slider = (JSlider) c;
      if (active) {
        if (c.isEnabled()) {
          if (slider.getModel().getValueIsAdjusting()) {
            icon = icons[PRESSED_ICON];
          } else {
            icon = icons[ENABLED_ACTIVE_ICON];
          }
        } else {
          icon = icons[DISABLED_ACTIVE_ICON];
        }
      } else {
        if (c.isEnabled()) {
          icon = icons[ENABLED_INACTIVE_ICON];
        } else {
          icon = icons[DISABLED_INACTIVE_ICON];
        }
      }
    } else {
      if (active) {
        if (c.isEnabled()) {
          icon = icons[ENABLED_ACTIVE_ICON];
        } else {
          icon = icons[DISABLED_ACTIVE_ICON];
        }
      } else {
        if (c.isEnabled()) {
          icon = icons[ENABLED_INACTIVE_ICON];
        } else {
          icon = icons[DISABLED_INACTIVE_ICON];
        }
      }
    }
    return icon;
  }

  /**
   * With no window ancestor, the component counts as active. Frames and dialogs use isActive.
   * Other windows use isFocused if they can take focus; otherwise they count as active.
   */
  private boolean isWindowActive(Component c) {
    boolean active = true;
    if (c instanceof javax.swing.JComponent) {
      javax.swing.JComponent jComponent = (javax.swing.JComponent) c;
      // A true "Frame.active" client property forces the active look; false or absent falls
      // through to the window check.
      Boolean cached = (Boolean) jComponent.getClientProperty("Frame.active");
      if (cached != null && cached.booleanValue()) {
        return true;
      }
    }
    Window activeWindow = SwingUtilities.getWindowAncestor(c);
    if (activeWindow == null) {
      active = true;
    } else if (activeWindow instanceof Frame || activeWindow instanceof Dialog) {
      active = activeWindow.isActive();
    } else {
      if (activeWindow.getFocusableWindowState()) {
        active = activeWindow.isFocused();
      } else {
        active = true;
      }
    }
    return active;
  }


  /**
   * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
   */
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // Loading must happen before selectIcon, which reads icons.
    ensureLoaded();
    Icon aIcon = selectIcon(c);
    if (aIcon != null) {
      aIcon.paintIcon(c, g, x, y);
    }
    // The overlay is painted at the same origin after the state icon, so it appears on top of it.
    if (isFocused(c) && icons[FOCUS_OVERLAY_ICON] != null) {
      icons[FOCUS_OVERLAY_ICON].paintIcon(c, g, x, y);
    }
  }

  // The focus API is called reflectively; without it, Component.hasFocus() is used.
  private static boolean isFocused(Component c) {
    boolean focused;
    try {
      focused = ((Boolean) invokeMethod(c, "isFocusOwner")).booleanValue();
      Window activeWindow = SwingUtilities.getWindowAncestor(c);
      Object currentKeyboardFocusManager = invokeStaticMethod("java.awt.KeyboardFocusManager", "getCurrentKeyboardFocusManager");
      // Because && binds tighter than ||, this means: c owns focus, or c is the permanent focus
      // owner and its window is focused.
      focused = focused || c == invokeMethod(currentKeyboardFocusManager, "getPermanentFocusOwner")
          && activeWindow != null && ((Boolean) invokeMethod(activeWindow, "isFocused")).booleanValue();
    } catch (NoSuchMethodException e) {
      // Any reflective lookup that fails, including a missing class or an inaccessible method,
      // ends up here.
      focused = c.hasFocus();
    }
    return focused;
  }

  /**
   * Only public no-argument methods are found. Access failures are turned into
   * NoSuchMethodException so that callers need one fallback, and an exception thrown by the target
   * becomes an InternalError that keeps only its message.
   */
  private static Object invokeMethod(Object o, String methodName) throws NoSuchMethodException {
    Object result = null;
    try {
      Method m = o.getClass().getMethod(methodName, new Class[0]);
      result = m.invoke(o, new Object[0]);
    } catch (IllegalAccessException e) {
      throw new NoSuchMethodException(methodName + " is not accessible");
    } catch (InvocationTargetException e) {
      throw new InternalError(e.getMessage());
    }
    return result;
  }

  /**
   * This works like invokeMethod for a static method named by class, and a class that cannot be
   * found is also reported as NoSuchMethodException.
   */
  private static Object invokeStaticMethod(String className, String methodName) throws NoSuchMethodException {
    Object result = null;
    try {
      Method m = Class.forName(className).getMethod(methodName, new Class[0]);
      result = m.invoke(null, new Object[0]);
    } catch (IllegalAccessException e) {
      throw new NoSuchMethodException(methodName + " is not accessible");
    } catch (InvocationTargetException e) {
      throw new InternalError(e.getMessage());
    } catch (ClassNotFoundException e) {
      throw new NoSuchMethodException("class " + className + " not found");
    }
    return result;
  }

  public int getIconHeight() {
    ensureLoaded();
    // The size is that of one slice; for example, a horizontal strip 100 by 20 with five states
    // gives 20 by 20.
    return icons[ENABLED_ACTIVE_ICON].getIconHeight();
  }

  public int getIconWidth() {
    ensureLoaded();
    return icons[ENABLED_ACTIVE_ICON].getIconWidth();
  }



  private void ensureLoaded() {
    if (icons == null) {
      icons = new Icon[stateCount];
      // For a stateCount of 1, splitImage returns the whole image; the minimum guards against the
      // two arrays differing in length.
      BufferedImage[] splitted = splitImage(image, stateCount, horizontal);
      int minimum = Math.min(splitted.length, icons.length);
      for (int i = 0; i < minimum; i++) {
        if (splitted[i] != null) {
          icons[i] = new ImageIcon(splitted[i]);
        }
      }
      fillMissingStates();
      // The strip is released after splitting, but the slices from getSubimage share its pixel
      // data.
      image = null;
    }
  }


  /**
   * Slice size uses integer division: a strip 100 wide with three states gives slices 33 wide at
   * x=0, 33 and 66, so the last column is never used.
   */
  public static BufferedImage[] splitImage(Image image, int stateCount, boolean horizontal) {
    BufferedImage map = toBufferedImage(image);
    if (stateCount == 1) {
      return new BufferedImage[]{map};
    }
    BufferedImage result[] = new BufferedImage[stateCount];
    for (int i = 0; i < stateCount; i++) {
      if (horizontal) {
        result[i] = map.
            getSubimage(map.getWidth() / stateCount * i, 0, map.getWidth() / stateCount, map.getHeight());
      } else {
        result[i] = map.
            getSubimage(0, map.getHeight() / stateCount * i, map.getWidth(), map.getHeight() / stateCount);
      }
    }
    return result;
  }

  public static BufferedImage toBufferedImage(Image image) {
    if (image instanceof BufferedImage) {
      return (BufferedImage) image;
    }
    // ImageIcon loads the image fully, so getWidth(null) and getHeight(null) return real sizes for
    // the new buffer.
    image = new ImageIcon(image).getImage();

    BufferedImage bimage = null;

    String version = System.getProperty("java.version");
    // Runtime versions starting with "1.4.1_" get a plain ARGB buffer without asking the screen
    // configuration.
    if (version.startsWith("1.4.1_")) {
      bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    } else {
      boolean hasAlpha;
      try {
        hasAlpha = StateIcon.hasAlpha(image);
      } catch (IllegalAccessError e) {
        // If the alpha check fails with IllegalAccessError, translucency is assumed so that
        // transparent pixels are kept.
        hasAlpha = true;
      }

      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

      int transparency = Transparency.OPAQUE;
      if (hasAlpha) {
        transparency = Transparency.TRANSLUCENT;
      }

      // A screen-compatible image is tried first; any exception, such as HeadlessException when no
      // display is present, leaves bimage null and leads to the fallback below.
      try {
        GraphicsDevice gs = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gs.getDefaultConfiguration();
        bimage = gc.createCompatibleImage(
            image.getWidth(null), image.getHeight(null), transparency);
      } catch (Exception e) {
      }
      if (bimage == null) {
        // Create a buffered image using the default color model
        int type = BufferedImage.TYPE_INT_RGB;
        if (hasAlpha) {
          type = BufferedImage.TYPE_INT_ARGB;
        }
        bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
      }
    }
    Graphics g = bimage.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return bimage;
  }

  public static boolean hasAlpha(Image image) {
    // If buffered image, the color model is readily available
    if (image instanceof BufferedImage) {
      BufferedImage bimage = (BufferedImage) image;
      return bimage.getColorModel().hasAlpha();
    }
    // Use a pixel grabber to retrieve the image's color model;
    // grabbing a single pixel is usually sufficient
    PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {
    }
    // Get the image's color model
    ColorModel cm = pg.getColorModel();
    return cm != null ? cm.hasAlpha() : false;
  }
}
