package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

import javax.swing.Icon;

/**
 * Class for modify icon as roll over
 */
public class RolloverIcon
 implements Icon {

    /**
     * Base icon
     */
    private final Icon baseIcon;
    /**
     * Buffer, in which the icon is hold.
     */
    private BufferedImage cachedImage;

    /**
     * Constructor class
     * @param incIcon icon base
     */
    public RolloverIcon(Icon incIcon){
        // The brightened image is built on first paint and reused, so later changes to the base
        // icon are not shown.
        baseIcon = incIcon;
    }

    /**
     * Paints a brightened copy of the base icon.
     * @param c component in which the icon is hold
     * @param g object able to paint
     * @param x coordinate X in which the icon is hold
     * @param y coordinate Y in which the icon is hold
     */
    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y){
        // A copy is drawn on, so the caller's Graphics state stays unchanged.
        Graphics2D g2d = (Graphics2D) g.create();
        if (cachedImage == null) {
            // A base icon with zero width or height makes this constructor throw
            // IllegalArgumentException.
            cachedImage = new BufferedImage(baseIcon.getIconWidth(), baseIcon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D cg = cachedImage.createGraphics();
            baseIcon.paintIcon(c, cg, 0, 0);
            LookupTable lookup = createLookupTable();
            LookupOp lopRescale = new LookupOp(lookup, null);
            // The filter runs in place on the cached image, after the base icon has been painted
            // into it.
            lopRescale.filter(cachedImage, cachedImage);
            cg.dispose();
        }
        g2d.drawImage(cachedImage, x, y, null);
        g2d.dispose();
    }

    /**
     * Function for return icon height
     *
     * @return heigth
     */
    @Override
    public int getIconHeight(){
      return baseIcon.getIconHeight();
    }

    /**
     * Function for return icon width
     *
     * @return width
     */
    @Override
    public int getIconWidth(){
      return baseIcon.getIconWidth();
    }


    /**
     * Create lookup table for image conversion.
     * @return table scaling every sample by 1.1, clamped to 0..255
     */
    private final LookupTable createLookupTable() {
      short brighten[] = new short[256];
      for (int i = 0; i < 256; i++) {
        short datum;

        // The cast truncates: 100 becomes 110, and 233 gives 256, which is clamped to 255.
        datum =  (short) (1.1 * i);
        brighten[i] = (datum > 255) ? 255 : ((datum < 0) ? 0 : datum);

      }
      return new ShortLookupTable(0, brighten);
    }
}
