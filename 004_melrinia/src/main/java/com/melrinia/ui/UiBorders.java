package com.melrinia.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;

/**
 * The borders of the ticker's look and feel, one shared instance each.
 */
final class UiBorders {

    private static final Color LINE = new Color(0x9A9A9A);
    private static final Color LIGHT_LINE = new Color(0xC8C8C8);

    private UiBorders() {
    }

    static UIResource getPanelBorder() {
        return new BorderUIResource(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(1, 4, 1, 4)));
    }

    static UIResource getFieldBorder() {
        return new BorderUIResource(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
    }

    static UIResource getButtonBorder() {
        return new BorderUIResource(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(2, 6, 2, 6)));
    }

    static UIResource getScrollBorder() {
        return new BorderUIResource(BorderFactory.createLineBorder(LINE));
    }

    static UIResource getLightLineBorder() {
        return new BorderUIResource(BorderFactory.createLineBorder(LIGHT_LINE));
    }

    static UIResource getHeaderBorder() {
        return new BorderUIResource(BorderFactory.createMatteBorder(0, 0, 1, 1, LIGHT_LINE));
    }

    static UIResource getNoBorder() {
        return new BorderUIResource(BorderFactory.createEmptyBorder());
    }
}
