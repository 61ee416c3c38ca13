/*
 * Static helpers for windows: they parse a color from "r,g,b" or hex text, cap a minimum size, and
 * create a grayscale image filter. They also place a window at the center of its showing parent,
 * or of the screen, while keeping it on screen.
 */
package com.melrinia.awtx;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.RGBImageFilter;
import java.util.StringTokenizer;

/**
 * The class contains some useful window constants and routines.
 *
 */
public final class WindowUtils {

    // Static attributes
    // -----------------------------------------------------------------------------------------------
    /** Upper limit for each dimension of a window's minimum size */
    private static final int MAX_SIZE = 500;


    // Constructor
    // -----------------------------------------------------------------------------------------------
    /**
     * Utility class cannot be instantiated.
     */
    private WindowUtils() { }


    // Public methods
    // -----------------------------------------------------------------------------------------------
    /**
     * Convert color in string into a Color object.
     */
    public static Color parseColor(String s) {
        // Null input gives null; otherwise a string with a comma takes the decimal path and any
        // other string takes the hex path.
        if (s == null)
            return null;

        // first, check for extended notation
        if (s.indexOf(',') > -1) {
            // Components start at -1, so a missing or non-numeric part fails the range check
            // below: "10,20" and "10, 20, 300" both return null. Tokens after the third are
            // ignored.
            int r = -1;
            int g = -1;
            int b = -1;
            try {
                // Commas and spaces both separate components, so "10, 20, 30" and "10,20,30" parse
                // alike.
                StringTokenizer strTok = new StringTokenizer(s, ", ");
                if (strTok.hasMoreTokens()) {
                    r = Integer.parseInt(strTok.nextToken());
                    if (strTok.hasMoreTokens()) {
                        g = Integer.parseInt(strTok.nextToken());
                        if (strTok.hasMoreTokens()) {
                            b = Integer.parseInt(strTok.nextToken());
                        }
                    }
                }
            } catch (NumberFormatException e) {
            }
            if (r > -1 && r < 256 && g > -1 && g < 256 && b > -1 && b < 256) {
                return new Color(r, g, b);
            } else {
                return null;
            }
        }

        // Hex digits are paired in order, and any other character is skipped, even between the two
        // digits of a pair. The first three pairs become red, green and blue; later pairs are
        // ignored and missing ones stay 0. "#FF8000" gives 255, 128, 0, and "#abc" gives 171, 0,
        // 0.
        byte[] buf = s.toLowerCase().getBytes();
        String hexDigits = "0123456789ABCDEFabcdef";
        int state = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        byte firstHalf = -1;

        for (int i = 0; i < buf.length; i++) {
            if (hexDigits.indexOf(buf[i]) > -1) {
                if (firstHalf == -1) {
                    firstHalf = buf[i];
                } else {
                    byte[] hexPair = new byte[2];
                    hexPair[0] = firstHalf;
                    hexPair[1] = buf[i];
                    firstHalf = -1;
                    switch (state) {
                    case 0:
                        r = Integer.parseInt(new String(hexPair), 16);
                        state++;
                        break;
                    case 1:
                        g = Integer.parseInt(new String(hexPair), 16);
                        state++;
                        break;
                    case 2:
                        b = Integer.parseInt(new String(hexPair), 16);
                        state++;
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        return new Color(r, g, b);
    }

    /**
     * Set the minimum size of the window, each dimension limited to MAX_SIZE.
     */
    public static void limitMinimumSize(Window window, Dimension minSize) {
        // Changes the caller's Dimension in place: 800 by 300 becomes 500 by 300 before it is
        // applied.
        if (minSize.width > MAX_SIZE) {
            minSize.width = MAX_SIZE;
        }
        if (minSize.height > MAX_SIZE) {
            minSize.height = MAX_SIZE;
        }
        window.setMinimumSize(minSize);
    }

    /**
     * Set the window location at the center of its parent container
     * or at the center of the screen if there is no parent container.
     */
    public static void centerWindow(Window window) {
        Container parent = window.getParent();
        Dimension parentDim = null;
        if (parent != null) {
            parentDim = parent.getSize();
        }
        Dimension windowDim = window.getSize();
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        int x, y;
        // getLocationOnScreen needs a showing component, so a hidden parent falls back to
        // centering on the screen.
        if (parent != null && parent.isShowing()) {
            Point pp = parent.getLocationOnScreen();
            x = pp.x + (parentDim.width - windowDim.width) / 2;
            y = pp.y + (parentDim.height - windowDim.height) / 2;
        } else {
            // On a 1920 by 1080 screen, a 400 by 300 window lands at 760, 390.
            x = (screenDim.width - windowDim.width) / 2;
            y = (screenDim.height - windowDim.height) / 2;
        }

        // Clamping keeps the window on screen, right and bottom edges first and then left and top,
        // so a window larger than the screen is pinned at 0. A 400 wide window centered at x 1800
        // on a 1920 screen moves to 1520.
        if (x > (screenDim.width - windowDim.width)) {
            x = screenDim.width - windowDim.width;
        }
        if (y > (screenDim.height - windowDim.height)) {
            y = screenDim.height - windowDim.height;
        }
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        window.setLocation(x, y);
    }

    /**
     * Creates color filter.
     */
    public static RGBImageFilter createDisabledFilter() {
        // A new filter is returned on each call.
        return new GrayscaleFilter();
    }

}
