/*
 * Stores alignment markers as client properties on Swing components. Each value mixes the
 * component's identity hash, the current look and feel's identity hash and UiConstants.HASH_SEED.
 * The three instance methods only return the component's identity hash. Identity hashes differ
 * between runs, so stored values are comparable only within one run. Calling again after the look
 * and feel object is replaced stores a different value.
 */
package com.melrinia.ui;

import javax.swing.JComponent;
import javax.swing.UIManager;

// Выравнивание компонент

public class ComponentAlignment {

    public int identityHash(JComponent component) {
        return System.identityHashCode(component);
    }

    public int identityHashOfView(JComponent component) {
        return System.identityHashCode(component);
    }

    public int identityHashOfPanel(JComponent component) {
        return System.identityHashCode(component);
    }

    // The stored value is derived from the component and the current look and feel
    public static void setMiddleAlign(JComponent component) {
        // Because + binds tighter than ^, this computes component ^ (lookAndFeel + 10) ^
        // HASH_SEED.
        component.putClientProperty("MIDDLE_ALIGN",
                System.identityHashCode(component) ^ System.identityHashCode(UIManager.getLookAndFeel()) + 10
                ^ UiConstants.HASH_SEED);
    }

    public static void setBottomAlign(JComponent component) {
        // Here the XOR is taken with lookAndFeel + 3, the seed is added afterwards, and the cast
        // stores the result as a Long.
        component.putClientProperty("BOTTOM_ALIGN",
                (long) ((System.identityHashCode(component) ^ System.identityHashCode(UIManager.getLookAndFeel()) + 3)
                + UiConstants.HASH_SEED));
    }

    public static void setTopAlign(JComponent component) {
        // Same shape as the bottom marker, but with lookAndFeel + 1 and the seed subtracted.
        component.putClientProperty("TOP_ALIGN",
                (long) ((System.identityHashCode(component) ^ System.identityHashCode(UIManager.getLookAndFeel()) + 1)
                - UiConstants.HASH_SEED));
    }

}
