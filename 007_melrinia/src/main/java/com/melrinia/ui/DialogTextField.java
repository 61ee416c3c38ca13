/*
 * Formatted text field tied to a dialog controller that sizes each column as the width of the
 * digit zero plus one pixel, caching that width until the font changes.
 */
package com.melrinia.ui;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JFormattedTextField;

class DialogTextField extends JFormattedTextField {

    final DialogController controller;

    DialogTextField( DialogController controller) {
        this.controller = controller;
    }

    private int cachedColumnWidth;

    public void setFont( Font font) {
        super.setFont( font);
        // Zero marks the cache stale, so the next getColumnWidth call measures the new font.
        cachedColumnWidth = 0;
    }

    protected int getColumnWidth() {
        if ( cachedColumnWidth == 0) {
            FontMetrics fm = getFontMetrics( getFont());
            cachedColumnWidth = fm.charWidth( '0') + 1;
        }
        return cachedColumnWidth;
    }
}
