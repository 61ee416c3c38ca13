/*
 * Glass-pane style component that darkens the owner's frame by painting a translucent gray layer
 * over the whole frame area.
 */
package com.melrinia.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

class ShadowPanel extends JComponent {

    final GlassPaneHost owner;

    ShadowPanel(GlassPaneHost owner) {
        this.owner = owner;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A new image the size of the owner's frame is created on every paint, so the overlay
        // follows frame resizes.
        final BufferedImage img = new BufferedImage(owner.frame.getWidth(), owner.frame.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        // create graphics to paint
        final Graphics2D g2 = img.createGraphics();
        // set alpha
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        // With SRC_OVER at alpha 0.3, the gray covers the content at 30 percent opacity.
        g2.setPaint(SystemColor.GRAY);
        g2.fill(new Rectangle2D.Double(0, 0, owner.frame.getWidth(), owner.frame.getHeight()));

        ((Graphics2D) g).drawImage(img, null, 0, 0);

    }
}
