package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;
import com.melrinia.util.SelectableList;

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

/**
 * UI  helpers.
 */
public class GuiUtils {
    //~ Static fields/initializers ---------------------------------------------
    private static final int MAX_SIZE = 500;

    /**
     * Creates custom image filter.
     *
     * @return  new instance of GrayscaleFilter2.
     */
    public static RGBImageFilter createDimFilter(boolean invert, int percent) {
        return new GrayscaleFilter2(invert, percent);
    }

    public static RGBImageFilter createGrayFilter() {
        return new GrayscaleFilter();
    }

    public static RGBImageFilter createTintFilter(int rgbColor, int percent) {
        return new FadeFilter(rgbColor, percent);
    }

    /**
     * Parses color from a string representation. If 'rgbValue' contains
     * commas, it is considered to be a decimal RGB triplet (e.g.
     * '255, 0, 255') and is converted if all values are in bounds.
     * Otherwise the first three pairs of hex digits found in the string are
     * used as red, green and blue (e.g. FF0000, 00FF00, 0000FF); other
     * characters are ignored.
     *
     * @param   rgbValue  Some string containing either hex digits or a
     *                    decimal triplet.
     *
     * @return  Color instance representing the RGB value of rgbValue
     *          parameter, or null if the string was null or an invalid
     *          triplet.
     */
    public static Color parseColor(String rgbValue) {
        if (rgbValue == null) {
            return null;
        }

        // A single comma switches to decimal parsing; tokens are split on both commas and spaces,
        // so "255, 0,255" and "255,0 255" both work.
        if (rgbValue.indexOf(',') > -1) {
            // if it's a comma separated list

            int r = -1, b = -1, g = -1;

            try {
                StringTokenizer st = new StringTokenizer(rgbValue, ", ");

                if (st.hasMoreTokens()) {
                    r = Integer.parseInt(st.nextToken());

                    if (st.hasMoreTokens()) {
                        g = Integer.parseInt(st.nextToken());

                        if (st.hasMoreTokens()) {
                            b = Integer.parseInt(st.nextToken());
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                // just fail
            }

            // Missing tokens leave a component at -1, so fewer than three numbers, or any value
            // outside 0..255, yields null. Extra tokens are ignored.
            if ((r > -1) && (r < 256) && (g > -1) && (g < 256) && (b > -1) &&
                    (b < 256)) {
                return new Color(r, g, b);
            }

            return null;
        } else {
            // if hex digits

            byte[] bs = rgbValue.toLowerCase().getBytes();
            // The input is lower-cased first, so only the lowercase letters here can match.
            String hex = "0123456789ABCDEFabcdef";
            int idx = 0;
            int r = 0, g = 0, b = 0;
            byte firstDigit = -1;

            // Hex digits are paired in order of appearance with other characters skipped, so
            // "#ff-80-00" gives (255,128,0). Digits past the sixth are ignored, and components
            // with no complete pair stay 0, so text without hex digits gives black rather than
            // null.
            for (byte ch : bs) {
                if (hex.indexOf(ch) > -1) {
                    if (firstDigit == -1) {
                        firstDigit = ch;
                    } else {
                        byte[] hexPair = new byte[2];
                        hexPair[0] = firstDigit;
                        hexPair[1] = ch;
                        firstDigit = -1;

                        switch (idx) {
                        case 0:
                            r = Integer.parseInt(new String(hexPair), 16);
                            idx++;

                            break;

                        case 1:
                            g = Integer.parseInt(new String(hexPair), 16);
                            idx++;

                            break;

                        case 2:
                            b = Integer.parseInt(new String(hexPair), 16);
                            idx++;

                            break;

                        default:
                            break;
                        }
                    }
                }
            }

            return new Color(r, g, b);
        }
    }

    /**
     * Centers window for GraphicsEnvironment center point or parent window's
     * center point.
     *
     * @param  wnd  Window.
     */
    public static void centerWindow(Window wnd) {
        Container parent = wnd.getParent();
        Dimension size = wnd.getSize();

        int x, y;

        // Centering on the parent is clamped to the maximum window bounds, so left and top limits
        // win when the window is larger than the screen.
        if ((parent != null) && parent.isShowing()) {
            Rectangle bounds = parent.getBounds();
            x = bounds.x + ((bounds.width - size.width) / 2);
            y = bounds.y + ((bounds.height - size.height) / 2);

            // check for off-screen
            Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                         .getMaximumWindowBounds();

            if ((x + size.width) > (screenBounds.x + screenBounds.width)) {
                x = (screenBounds.x + screenBounds.width) - size.width;
            }

            if ((y + size.height) > (screenBounds.y + screenBounds.height)) {
                y = (screenBounds.y + screenBounds.height) - size.height;
            }

            if (x < screenBounds.x) {
                x = screenBounds.x;
            }

            if (y < screenBounds.y) {
                y = screenBounds.y;
            }
        } else {
            Point center = GraphicsEnvironment.getLocalGraphicsEnvironment()
                               .getCenterPoint();
            x = center.x - (size.width / 2);
            y = center.y - (size.height / 2);
        }

        // On screens exactly 600 pixels high, the window keeps its current x and is pinned to the
        // top, ignoring the computed position.
        if (Toolkit.getDefaultToolkit().getScreenSize().height == 600) {
            wnd.setLocation(wnd.getLocation().x, 0);
        } else {
            wnd.setLocation(x, y);
        }
    }

    /**
     * Sets minimum window size.
     *
     * @param  wnd   window.
     * @param  size  minimum size.
     */
    public static void setCappedMinimumSize(Window wnd, Dimension size) {
        if (size.width > MAX_SIZE) {
            size.width = MAX_SIZE;
        }

        if (size.height > MAX_SIZE) {
            size.height = MAX_SIZE;
        }

        wnd.setMinimumSize(size);
    }

    /**
     * Sets component font to be bold (or sets it to be normal).
     *
     * @param  c     the component to be bolden/dimmed.
     * @param  bold  true if it should be bolden, false if dimmed.
     */
    public static void setFontBold(Component c, boolean bold) {
        Font font = c.getFont();

        if (font.isBold() == bold) {
            return;
        }

        c.setFont(font.deriveFont(bold ? Font.BOLD : Font.PLAIN));
    }

    /**
     * Returns the value held by an input component, or null for unsupported
     * components.
     */
    public static Object getComponentValue(Component c, boolean b) {
        // Text values are trimmed except for password fields, whose content is returned exactly.
        // Checkbox and radio button values are Boolean. The order of checks matters because
        // subclasses must be tested before JTextComponent and JComboBox.
        if (c instanceof CommandTextField) {
            return ((CommandTextField) c).getNormalizedText().trim();
        } else if (c instanceof JTextComponent) {
            JTextComponent field = (JTextComponent) c;

            return (c instanceof JPasswordField) ? field.getText()
                                                 : (Object) field.getText()
                                                               .trim();
        } else if (c instanceof JLabel) {
            return getLabelText(c);
        } else if (c instanceof JCheckBox) {
            return new Boolean(((JCheckBox) c).isSelected());
        } else if (c instanceof JRadioButton) {
            return new Boolean(((JRadioButton) c).isSelected());
        } else if (c instanceof AutocompleteComboBox) {
            return ((AutocompleteComboBox) c).getText2();
        } else if (c instanceof JComboBox) {
            return getComboValue((JComboBox) c, b);
        } else if (c instanceof JButton) {
            return ((JButton) c).getText();
        } else if ((Object) c instanceof BufferedTable) {
            return ((BufferedTable) (Object) c).getCurrent();
        } else if (c instanceof TreeView) {
            return ((TreeView) c).getSelectedItem();
        } else if (c instanceof SelectableList) {
            return ((SelectableList) c).getSelectedItem();
        } else if (c instanceof AutoClearField) {
            return ((AutoClearField) c).getText();
        } else if (c instanceof ButtonLabelPanel) {
            return ((ButtonLabelPanel) c).getText();
        }

        return null;
    }

    /**
     * Extracts label text.
     *
     * @param   c  label to get text from.
     *
     * @return  label text.
     */
    public static String getLabelText(Component c) {
        if (c instanceof JLabel) {
            String text = ((JLabel) c).getText();

            return stripHtmlWrapper(text);
        }

        return null;
    }

    /**
     * Strips off up to two enclosing html tags from text.
     *
     * @param   value  html text to be processed.
     *
     * @return  text without the enclosing markup.
     */
    private static String stripHtmlWrapper(String value) {
        // Strips at most two nested wrappers, for example "<html><b>x</b></html>" gives "x". The
        // second pass runs only if the first changed something. Throws on a null label text.
        String unwrappedOnce = unwrapHtmlTag(value);

        if (unwrappedOnce.equals(value)) {
            return value;
        }

        return unwrapHtmlTag(unwrappedOnce);
    }

    /**
     * Removes the outermost enclosing html tag pair.
     *
     * @param   value  source html.
     *
     * @return  value without the enclosing tag.
     */
    private static String unwrapHtmlTag(String value) {
        if (!value.startsWith("<")) {
            return value;
        }

        int idx = value.indexOf(">");

        if (idx == -1) {
            return value;
        }

        // The close tag is built from everything between the brackets, so an opening tag with
        // attributes, such as <font color=red>, finds no match and is left intact.
        String openTag = value.substring(1, idx);

        if (openTag.length() == 0) {
            return value;
        }

        String closeTag = "</" + openTag + ">";
        int idx2 = value.lastIndexOf(closeTag);

        if (idx2 == -1) {
            return value;
        }

        return value.substring(idx + 1, idx2);
    }

    /**
     * Returns the value of a combo box.
     *
     * @param   cb            combo box.
     * @param   returnAllIds  if true, returns all combo box items (if any).
     *
     * @return  either the combo box selected item, or an ArrayEnumerator
     *          instance containing all the combo's items.
     */
    private static Object getComboValue(JComboBox cb, boolean returnAllIds) {
        // With returnAllIds set, returns every item wrapped in an ArrayEnumerator, which is empty
        // when the combo has no items, instead of the selection.
        if (returnAllIds) {
            int count = cb.getItemCount();
            Object[] arr = new Object[cb.getItemCount()];

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    arr[i] = cb.getItemAt(i);
                }
            }

            return new ArrayEnumerator(arr);
        } else {
            return (cb.getSelectedItem() != null) ? cb.getSelectedItem() : null;
        }
    }
}
