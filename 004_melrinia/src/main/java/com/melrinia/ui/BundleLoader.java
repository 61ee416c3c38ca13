/*
 * Static helpers for Swing windows and components. They place windows on screen, load images and
 * resource bundles from package-relative paths, and enable or disable controls inside nested
 * panels. The positioning helpers read the screen size from the default toolkit, then clamp or
 * center the window. setBusy pairs a cursor change with the recursive lock walk, so one call
 * covers both.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.text.JTextComponent;

public class BundleLoader
{
  public static final String FILE_KEY = "file";
  public static final String MSKEY_KEY = "mskey";

  public BundleLoader()
  {
  }

  /**
   * Centers the window, then clamps it so its top-left corner stays on the screen. Example: a
   * 1000-wide window on an 800-wide screen gives x = (800-1000)/2 = -100. Since -100 > -200, x
   * first becomes -200 and then the last clamp sets it to 0.
   */
  public static void centerWindow(Window window)
  {
    int x;
    int y;

    Dimension lWindowDim = window.getSize();
    Dimension lScreenDim = Toolkit.getDefaultToolkit().getScreenSize();
    x = (lScreenDim.width - lWindowDim.width) / 2;
    y = (lScreenDim.height - lWindowDim.height) / 2;

    if(x > lScreenDim.width - lWindowDim.width) {
      x = lScreenDim.width - lWindowDim.width;
    }
    if(y > lScreenDim.height - lWindowDim.height) {
      y = lScreenDim.height - lWindowDim.height;
    }

    if(x < 0)
      x = 0;
    if(y < 0)
      y = 0;
    window.setLocation(x, y);
  }

  /**
   * Locates window beside the framework main dialog.
   * Centers the window if it would leave the desktop area.
   */
  public static void positionBesideDialog(Window window) {
    JDialog dialog = TickerApplication.getInstance().getDialog();
    Point location = dialog.getLocation();

    // If the window fits left of the dialog, it moves left by its own width; otherwise it starts
    // at the dialog's right edge. Both branches also add the window's current y to the dialog's y.
    if (location.getX() > window.getWidth()) {
      location.translate(-window.getWidth(), window.getY());
    } else {
      location.translate(dialog.getWidth(), window.getY());
    }

    Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();

    // Falls back to centering when the right or bottom edge would pass the screen size; a negative
    // left or top position is not checked here.
    if ((location.getX() + window.getWidth() > desktopSize.width) ||
        (location.getY() + window.getHeight() > desktopSize.height)) {
      BundleLoader.centerWindow(window);
    } else {
      window.setLocation(location);
    }
  }

  public static Image loadImage(Class<?> cls, String name)
  {
    return loadIcon(cls, name).getImage();
  }

  public static ImageIcon loadIcon(Class<?> cls, String name)
  {
    Image image = (new ImageHolder(cls, name)).getImage();
    return new ImageIcon(image);
  }

  /**
   * Panels are descended into, and buttons, text components and combo boxes are disabled when lock
   * is true. Other component types, including containers that are not JPanel, are left as they
   * are.
   */
  public static void setLockedRecursively(Container parent, boolean lock)
  {
    Component comp[] = parent.getComponents();

    for(int i = 0; i < comp.length; i++)
      if(comp[i] instanceof JPanel)
        setLockedRecursively((JPanel)comp[i], lock);
      else
      if(comp[i] instanceof AbstractButton ||
         comp[i] instanceof JTextComponent ||
         comp[i] instanceof JComboBox)
        comp[i].setEnabled(!lock);
  }

  public static void configureTable(JTable table){
    // The cast requires the table's model to be a SortableTableModel, or a ClassCastException is
    // thrown.
    SortableTableModel model = (SortableTableModel)table.getModel();
    table.setColumnSelectionAllowed(false);
    table.getTableHeader().addMouseListener(new TableHeaderSortListener(table, model));
  }

  public static ResourceBundle loadBundle(Class<?> cl, String fileName) {
    StringBuilder buff = new StringBuilder();
    // Example: InfoCard with "rc/InformationPanel" gives base name
    // "com/melrinia/ui/rc/InformationPanel"; a missing bundle throws MissingResourceException.
    String pack = cl.getPackage().getName();
    pack = pack.replace('.', '/');
    buff.append(pack);
    buff.append('/');
    buff.append(fileName);
    return ResourceBundle.getBundle(buff.toString());
  }

  /** Ticker icon on a window that has none of its own. */
  public static void applyIcon(Frame frame) {
    // The icon path is resolved relative to the TrayNotifier class through loadImage.
    frame.setIconImage(loadImage(TrayNotifier.class, "rc/fullTicker.gif"));
  }

  /** Wait cursor and locked controls while busy; normal cursor and unlocked controls after. */
  public static void setBusy(Container parent, boolean busy) {
    parent.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    // The cursor is set on the container only; child controls are locked or unlocked by the
    // recursive walk.
    setLockedRecursively(parent, busy);
  }

  /** Tables of the ticker select one row at a time. */
  public static void applyDefaults(JTable table) {
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }
}
