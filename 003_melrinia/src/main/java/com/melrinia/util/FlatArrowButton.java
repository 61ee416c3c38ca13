package com.melrinia.util;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * The end button of a flat scroll bar: the bar draws no arrows, so the button takes no room.
 */
class FlatArrowButton extends JButton {

    final FlatScrollBarUI owner;

    FlatArrowButton(FlatScrollBarUI owner) {
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(0, 0);
    }
}
