package com.melrinia.util;

import javax.swing.border.LineBorder;
import javax.swing.plaf.UIResource;

/**
 * The thin frame of an editor opened in a table cell, in the look and feel's control shadow
 * colour.
 */
public class CellBorder extends LineBorder implements UIResource {
    public CellBorder() {
        super(MelriniaLookAndFeel.getControlShadow(), 1);
    }
}
