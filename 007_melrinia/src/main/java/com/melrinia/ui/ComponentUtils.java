/*
 * Static Swing and AWT helpers. It creates image filters, turns color text into a Color, places
 * and sizes windows and sets bold fonts. It also reads a single value from many kinds of input
 * component. Reading a JLabel strips up to two wrapping markup tags from its text; reading a
 * JComboBox returns either its selection or all of its items.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.RGBImageFilter;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

public class ComponentUtils {

  /**
   * Upper bound, in pixels, that limitMinimumSize applies to each dimension.
   */
  private final static int MAX_SIZE = 500;

  /**
   * Each factory returns a new filter and passes its arguments through unchanged.
   */
  public static RGBImageFilter createAlphaFilter(boolean keepColor, int alphaLevel) {
    return new GrayscaleFilter2(keepColor, alphaLevel);
  }
  public static RGBImageFilter createGrayscaleFilter() {
    return new GrayscaleFilter();
  }
  public static RGBImageFilter createTintFilter(int tint, int dyetype) {
    return new FadeFilter(tint, dyetype);
  }
  /**
   * Accepts two forms. With a comma, tokens split on commas and spaces give red, green and blue;
   * extra tokens are ignored. If any component is missing, not a number or outside 0..255, the
   * result is null, so "10, 20, 300" gives null. Without a comma the hex form below is used, and
   * it never returns null.
   */
  public static Color parseColor(String value) {
    if (value == null) return null;
    if (value.indexOf(',') > -1) {
      int red = -1, green = -1, blue = -1;
      try {
        StringTokenizer tok = new StringTokenizer(value, ", ");
        if (tok.hasMoreTokens()) {
          red = Integer.parseInt(tok.nextToken());
          if (tok.hasMoreTokens()) {
            green = Integer.parseInt(tok.nextToken());
            if (tok.hasMoreTokens()) {
              blue = Integer.parseInt(tok.nextToken());
            }
          }
        }
      } catch (NumberFormatException e) {
      // ignore
      }
      // A component left at -1 by a missing token or a parse failure fails this range test.
      if ((red > -1) && (red < 256) &&
          (green > -1) && (green < 256) &&
          (blue > -1) && (blue < 256)) {
        return new Color(red, green, blue);
      }
      return null;
    }
    // Non-hex characters are skipped, even between the two digits of a pair. Consecutive hex
    // digits fill red, then green, then blue. For example, "#ff8000" gives (255,128,0) and "abc"
    // gives (171,0,0). Pairs after the third are ignored, and unfilled components stay 0.
    byte[] b = value.toLowerCase().getBytes();
    String digits = "0123456789ABCDEFabcdef";
    int counter = 0;
    byte p = -1;
    int red = 0, green = 0, blue = 0;
    for (int i = 0; i < b.length; i++) {
      if (digits.indexOf(b[i]) > -1) {
        if (p == -1) {
          p = b[i];
        }
        else {
          byte[] t = new byte[2];
          t[0] = p;
          t[1] = b[i];
          p = -1;
          switch (counter) {
            case 0 :
              red = Integer.parseInt(new String(t), 16);
              counter++;
              break;
            case 1 :
              green = Integer.parseInt(new String(t), 16);
              counter++;
              break;
            case 2 :
              blue = Integer.parseInt(new String(t), 16);
              counter++;
              break;
          } // switch
        } // prev value != -1
      }
    }
    return new Color(red, green, blue);
  }

  /**
   * With no showing parent, the window is centered on the screen's center point. Otherwise it is
   * centered over the parent and pushed back inside the usable screen area. The right and bottom
   * edges are checked first, so a window larger than the screen ends up aligned to the top-left.
   */
  public static void centerOnParent(Window w) {
    Container parent = w.getParent();
    Dimension size = w.getSize();
    int x, y;
    if (parent == null || !parent.isShowing()) {
      Point center = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
      x = center.x - size.width / 2;
      y = center.y - size.height / 2;
    } else {
      Rectangle bounds = parent.getBounds();
      // For example, a parent at x=0 with width 800 and a window of width 400 gives x=200.
      x = bounds.x + (bounds.width - size.width) / 2;
      y = bounds.y + (bounds.height - size.height) / 2;
      Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                            .getMaximumWindowBounds();
      if (x + size.width > screen.x + screen.width) {
        x = screen.x + screen.width - size.width;
      }
      if (y + size.height > screen.y + screen.height) {
        y = screen.y + screen.height - size.height;
      }
      if (x < screen.x) {
        x = screen.x;
      }
      if (y < screen.y) {
        y = screen.y;
      }
    }
    int screenH = Toolkit.getDefaultToolkit().getScreenSize().height;

    // On a screen exactly 600 pixels high, the computed position is discarded: the window keeps
    // its current x and moves to y=0.
    if (screenH == 600) {
      w.setLocation(w.getLocation().x, 0);
    } else {
      w.setLocation(x, y);
    }
  }

  /**
   * Changes the caller's Dimension in place before applying it, so (800,300) becomes (500,300).
   */
  public static void limitMinimumSize(Window window, Dimension minimumSize) {
    if (minimumSize.width > MAX_SIZE) {
      minimumSize.width = MAX_SIZE;
    }
    if (minimumSize.height > MAX_SIZE) {
      minimumSize.height = MAX_SIZE;
    }
    window.setMinimumSize(minimumSize);
  }

  public static void setBold(Component c, boolean bold) {
    Font f = c.getFont();
    // Returns early when the style already matches. Otherwise deriveFont replaces the whole style,
    // so an italic font loses italic.
    if (f.isBold() == bold) {
      return;
    }
    c.setFont( f.deriveFont(bold ? Font.BOLD : Font.PLAIN) );
  }

  /**
   * Tests run in order and the first match wins. FormattedTextField and AutocompleteComboBox are
   * tested before JTextComponent and JComboBox, so they take precedence if they extend those
   * types. comboAll only affects plain combo boxes. An unrecognised component gives null.
   */
  public static Object getComponentValue(Component c, boolean comboAll) {
    if (c instanceof FormattedTextField) {
      return ((FormattedTextField)c).getTextValue().trim();
    }
    if (c instanceof JTextComponent) {
      JTextComponent t = (JTextComponent)c;
      // Password text is returned untrimmed, so its leading and trailing spaces are kept.
      return c instanceof JPasswordField ? t.getText() : t.getText().trim();
    }
    if (c instanceof JLabel) {
      return getLabelText(c);
    }
    if (c instanceof JCheckBox) {
      return new Boolean(((JCheckBox) c).isSelected());
    }
    if (c instanceof JRadioButton) {
      return new Boolean(((JRadioButton) c).isSelected());
    }
    if (c instanceof AutocompleteComboBox) {
      return ((AutocompleteComboBox)c).getText2();
    }
    if (c instanceof JComboBox) {
      return getComboValue((JComboBox) c, comboAll);
    }
    if (c instanceof JButton) {
      return ((JButton)c).getText();
    }
    if (c instanceof BufferedTable) {
      return ((BufferedTable) c).getCurrent();
    }
    if (c instanceof ValueComponent) {
      return ((ValueComponent) c).getValue();
    }
    if (c instanceof SelectionComponent) {
     return ((SelectionComponent) c).getSelection();
    }
    if (c instanceof DateField) {
      return ((DateField) c).getText();
    }
    if (c instanceof ButtonLabelPanel) {
      return ((ButtonLabelPanel) c).getText();
    }
    return null;
  }
  public static String getLabelText(Component c) {
    if (c instanceof JLabel) {
      return stripAllTags(((JLabel)c).getText());
    }
    return null;
  }

  /**
   * Removes at most two wrapping tags and stops after one pass if nothing changed. For example,
   * "<html><b>Name</b></html>" becomes "<b>Name</b>" and then "Name".
   */
  private static String stripAllTags(String s) {
    String first = stripTag(s);
    if (first.equals(s)) {
      return s;
    }
    return stripTag(first);
  }

  /**
   * The tag name is everything between the leading '<' and the first '>', including any
   * attributes, so the closing tag must match it exactly. Because lastIndexOf is used, text after
   * the last closing tag is dropped: "<b>x</b> y" gives "x". Text that does not start with '<',
   * has no closing tag, or starts with "<>" is returned unchanged.
   */
  private static String stripTag(String s) {
    String text = s;
    if (text.startsWith("<")) {
      int tagEnd = text.indexOf(">");
      if (tagEnd != -1) {
        String tagName = text.substring(1, tagEnd);
        if (tagName.length() == 0) {
          return text;
        }
        String endTag = "</" + tagName + ">";
        int endTagStart = text.lastIndexOf(endTag);
        if (endTagStart != -1) {
          return text.substring(tagEnd + 1, endTagStart);
        }
      }
    }
    return text;
  }


  private static Object getComboValue(JComboBox c, boolean getAll) {
    // With getAll set, every item is wrapped in an ArrayEnumerator, which is empty when the combo
    // has no items. Otherwise the result is the selected item, or null.
    if (getAll) {
      int maxInx = c.getItemCount();
      Object[] o = new Object[c.getItemCount()];
      if (maxInx > 0) {
        for (int inx = 0; inx<maxInx; inx++) o[inx] = c.getItemAt(inx);
      }
      return new ArrayEnumerator(o);
    }
    if (c.getSelectedItem() != null) {
      return c.getSelectedItem();
    }
    return null;
  }

}
