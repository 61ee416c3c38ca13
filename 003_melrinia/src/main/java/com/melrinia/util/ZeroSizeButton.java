/*
 * A button that always reports a 0 by 0 preferred size and keeps a reference to its
 * FlatScrollBarUI.
 */
package com.melrinia.util;

import java.awt.Dimension;

import javax.swing.JButton;

class ZeroSizeButton extends JButton {

    public Dimension getPreferredSize() {
        return new Dimension(0, 0);
    }

    ZeroSizeButton(FlatScrollBarUI flatscrollbarui) {
        owner = flatscrollbarui;
    }

    final FlatScrollBarUI owner;
}
