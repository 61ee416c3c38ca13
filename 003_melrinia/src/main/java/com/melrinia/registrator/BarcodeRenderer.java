package com.melrinia.registrator;

import com.google.zxing.oned.Code128Writer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Draws the bars of a Code 128 barcode at (x, y): orient 0 lays them side by side, any other
 * value turns the barcode a quarter, bars stacked downwards.
 */
final class BarcodeRenderer {
    private static final int MODULE = 2;
    private static final int HEIGHT = 40;

    private BarcodeRenderer() {
    }

    static Dimension drawBarcode(String text, Graphics gr, int orient, int x, int y) {
        boolean[] modules = new Code128Writer().encode(text);
        for (int i = 0; i < modules.length; i++) {
            if (!modules[i])
                continue;
            if (orient == 0)
                gr.fillRect(x + i * MODULE, y, MODULE, HEIGHT);
            else
                gr.fillRect(x, y + i * MODULE, HEIGHT, MODULE);
        }
        int length = modules.length * MODULE;
        return orient == 0 ? new Dimension(length, HEIGHT) : new Dimension(HEIGHT, length);
    }
}
