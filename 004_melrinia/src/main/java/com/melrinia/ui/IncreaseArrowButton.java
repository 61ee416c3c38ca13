package com.melrinia.ui;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * The increase end of a flat scroll bar, which, like the decrease end, takes no room.
 */
class IncreaseArrowButton extends JButton {

    final FlatScrollBarUI owner;

    IncreaseArrowButton(FlatScrollBarUI owner) {
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(0, 0);
    }
}
