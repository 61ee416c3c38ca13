package com.melrinia.util;

import com.melrinia.ui.WrongBorder;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;

/**
 * The borders of the Melrinia look and feel.
 */
public final class LafBorders {

    private static final Color LINE = new Color(0x9A9A9A);

    private LafBorders() {
    }

    public static UIResource getButtonBorder() {
        return new BorderUIResource(new ButtonBorder());
    }

    /**
     * A line with a small inner margin (FocusRingBorder is drawn on buttons only).
     */
    public static UIResource getTextFieldBorder() {
        return new BorderUIResource(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
    }

    public static UIResource getScrollPaneBorder() {
        return new BorderUIResource(BorderFactory.createLineBorder(LINE));
    }

    public static UIResource getComboBoxBorder() {
        return new ControlBorder();
    }

    public static UIResource getProgressBarBorder() {
        return new BorderUIResource(BorderFactory.createLineBorder(LINE));
    }

    public static UIResource getErrorBorder() {
        return new WrongBorder();
    }

    public static UIResource getSplitPaneDividerBorder() {
        return new BorderUIResource(BorderFactory.createEmptyBorder());
    }
}
