/*
 * Spinner whose preferred width is fixed at 68 pixels, while the height stays as the superclass
 * computes it.
 */
package com.melrinia.ui;

import java.awt.Dimension;

import javax.swing.JSpinner;

class WideSpinner extends JSpinner {
    final DialogController owner;

    WideSpinner(DialogController in) {
        super();
        owner = in;
    }// WideSpinner

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        size.width = 68;
        return size;
    }// getPreferredSize
}
