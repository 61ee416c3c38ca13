package com.melrinia.util;

import com.melrinia.ui.WrongBorder;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;

/**
 * The borders of the Melrinia look and feel.
 */
final class LafBorders {

    private static final Color LINE = new Color(0x9A9A9A);

    private LafBorders() {
    }

    static UIResource getButtonBorder() {
        return new BorderUIResource(new ButtonBorder());
    }

    static UIResource getTextFieldBorder() {
        return new FocusRingBorder();
    }

    static UIResource getScrollPaneBorder() {
        return new BorderUIResource(BorderFactory.createLineBorder(LINE));
    }

    static UIResource getComboBoxBorder() {
        return new ControlBorder();
    }

    static UIResource getProgressBarBorder() {
        return new BorderUIResource(BorderFactory.createLineBorder(LINE));
    }

    static UIResource getErrorBorder() {
        return new WrongBorder();
    }

    static UIResource getSplitPaneDividerBorder() {
        return new BorderUIResource(BorderFactory.createEmptyBorder());
    }
}
