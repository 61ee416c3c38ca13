/*
 * Paints a translucent gray veil sized to the owner's canvas rather than to this component.
 */
package com.melrinia.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

class ShadedPanel extends JComponent {

    final WindowHost owner;

    ShadedPanel(WindowHost owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A new ARGB image is filled with system gray at 30% opacity on every paint and drawn at
        // the origin, so whatever lies beneath stays visible through it.
        BufferedImage imgTR = new BufferedImage(owner.canvas.getWidth(),
                owner.canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig2D = imgTR.createGraphics();
        ig2D.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, 0.3f));
        ig2D.setPaint(SystemColor.GRAY);
        ig2D.fill(new Rectangle2D.Double(0, 0,
                owner.canvas.getWidth(), owner.canvas.getHeight()));
        ((Graphics2D) g).drawImage(imgTR, null, 0, 0);
    }

}
