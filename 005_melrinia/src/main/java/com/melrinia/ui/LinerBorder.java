/*
 * Etched border that draws only the edges selected by the bits of its etch style. Each edge is a
 * pair of lines in two tones, and the tones swap with the etch type. The style value 77 instead
 * draws a single top line in a fixed gray.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.border.EtchedBorder;

public class LinerBorder extends EtchedBorder implements EtchStyleable
{
    private static final Image leftLiner = ButtonPainter.loadIcon("rc/liner_left.png").getImage();
    private static final Image rightLiner = ButtonPainter.loadIcon("rc/liner_right.png").getImage();
    private static final Color linerColor = new Color(190, 189, 191);
    /**
     * This value is compared before any bit is tested, so 77 is never read as an edge mask.
     */
    private static final int FLAT_STYLE = 77;
    // Edge bits: 1 top, 2 bottom, 4 left, 8 right
    private int etchStyle = 15;

    public void setEtchStyle(int style)
    {
        etchStyle = style;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        int w = width;
        int h = height;
        g.translate(x, y);

        if(etchStyle == FLAT_STYLE)
        {
            g.setColor(linerColor);
            g.drawLine(0, 0, width - 1, 0);
        }
        else
        {
            g.setColor(etchType == LOWERED ? getShadowColor(c) : getHighlightColor(c));
            // The first pass draws the outer line, one pixel in from the right and bottom; the
            // second pass draws its companion line. For example, style 2 with height 20 paints
            // rows 18 and 19.
            if((etchStyle & 1) == 1)
                g.drawLine(0, 0, w - 2, 0);
            if((etchStyle & 2) == 2)
                g.drawLine(0, h - 2, w - 2, h - 2);
            if((etchStyle & 4) == 4)
                g.drawLine(0, h - 2, 0, 0);
            if((etchStyle & 8) == 8)
                g.drawLine(w - 2, h - 2, w - 2, 0);

            g.setColor(etchType == LOWERED ? getHighlightColor(c) : getShadowColor(c));
            if((etchStyle & 1) == 1)
                g.drawLine(1, 1, w - 3, 1);
            if((etchStyle & 2) == 2)
                g.drawLine(0, h - 1, w - 1, h - 1);
            if((etchStyle & 4) == 4)
                g.drawLine(1, h - 3, 1, 1);
            if((etchStyle & 8) == 8)
                g.drawLine(w - 1, h - 1, w - 1, 0);
        }

        // Restores the origin so later painting with g is not shifted.
        g.translate(-x, -y);
    }
}
