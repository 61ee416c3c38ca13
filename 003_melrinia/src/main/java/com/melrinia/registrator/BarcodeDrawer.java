/*
 * Draws a barcode through BarcodeRenderer with its text beneath it and returns the combined size.
 */
package com.melrinia.registrator;

import java.awt.Dimension;
import java.awt.Graphics;

public final class BarcodeDrawer {
    private BarcodeDrawer() {
    }

    public static Dimension draw(Graphics gr, String text, int orient, int x, int y) {
        return (new BarcodeDrawer()).drawLabel(gr, text, orient, x, y);
    }

    // draws the barcode with its text centered below it and returns the total size
    private Dimension drawLabel(Graphics gr, String text, int orient, int x, int y) {
        Dimension barcodeDim = BarcodeRenderer.drawBarcode(text, gr, orient, x, y);
        Dimension strDim = new Dimension(gr.getFontMetrics().stringWidth(text), gr.getFontMetrics().getHeight());
        // abs keeps the text right of x: a 100-wide barcode under 140-wide text puts the text at
        // x+20, and its baseline is one font height below the barcode.
        gr.drawString(text, x + Math.abs((barcodeDim.width - strDim.width) / 2), y + barcodeDim.height + strDim.height);
        return new Dimension(Math.max(barcodeDim.width, strDim.width), barcodeDim.height + strDim.height);
    }
}
