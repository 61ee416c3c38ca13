/*
 * Hands out shared Swing UIResource icons, each built on the first call to its getter and cached
 * in a static field so that later calls return the same object. Four come from icon classes
 * constructed in code, and six come from GIF resources wrapped as IconUIResource.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import javax.swing.ImageIcon;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.UIResource;

public class UiResources {
  /**
   * Holds a CheckBoxIcon despite the field's name, and nullResource below holds a RadioIcon.
   */
  private static UIResource blankResource;
  private static UIResource nullResource;
  /**
   * The enabled and disabled grips are two GripIcon instances that differ only in the constructor
   * flag.
   */
  private static UIResource enabledResource;
  private static UIResource disabledResource;
  private static UIResource openFolderIcon;
  private static UIResource folderIcon;

  private static UIResource errorIcon;
  /**
   * infoIcon and informationIcon are distinct icons, loaded from info2.gif and information.gif
   * respectively.
   */
  private static UIResource infoIcon;
  private static UIResource informationIcon;
  private static UIResource questionIcon;

  public static UIResource getBlankResource() {
    // A null field means the icon is not yet built; once set, it is never cleared, so the icon
    // lasts for the whole run.
    if (blankResource == null) {
      blankResource = new CheckBoxIcon();
    }
    return blankResource;
  }

  public static UIResource getNullResource() {
    if (nullResource == null) {
      nullResource = new RadioIcon();
    }
    return nullResource;
  }

  public static UIResource getEnabledResource() {
    if (enabledResource == null) {
      enabledResource = new GripIcon(true);
    }
    return enabledResource;
  }

  public static UIResource getDisabledResource() {
    if (disabledResource == null) {
      disabledResource = new GripIcon(false);
    }
    return disabledResource;
  }

  public static UIResource getFolderIcon() {
    if (folderIcon == null) {
      // The path is resolved by SwingPainter.loadIcon; the wrapper marks the icon as a UIResource
      // so a look-and-feel change may replace it.
      ImageIcon icon = SwingPainter.loadIcon("rc/folder.gif");
      folderIcon = new IconUIResource(icon);
    }
    return folderIcon;
  }

  public static UIResource getOpenFolderIcon() {
    if (openFolderIcon == null) {
      // The open variant loads folder_in.gif and is cached separately from the icon returned by
      // getFolderIcon.
      ImageIcon icon = SwingPainter.loadIcon("rc/folder_in.gif");
      openFolderIcon = new IconUIResource(icon);
    }
    return openFolderIcon;
  }

  public static UIResource getErrorIcon() {
    if (errorIcon == null) {
      ImageIcon icon = SwingPainter.loadIcon("rc/error.gif");
      errorIcon = new IconUIResource(icon);
    }
    return errorIcon;
  }

  public static UIResource getInfoIcon() {
    if (infoIcon == null) {
      ImageIcon icon = SwingPainter.loadIcon("rc/info2.gif");
      infoIcon = new IconUIResource(icon);
    }
    return infoIcon;
  }

  public static UIResource getInformationIcon() {
    if (informationIcon == null) {
      ImageIcon icon = SwingPainter.loadIcon("rc/information.gif");
      informationIcon = new IconUIResource(icon);
    }
    return informationIcon;
  }

  public static UIResource getQuestionIcon() {
    if (questionIcon == null) {
      ImageIcon icon = SwingPainter.loadIcon("rc/question.gif");
      questionIcon = new IconUIResource(icon);
    }
    return questionIcon;
  }
}
