/*
 * Draws a translucent gray layer sized to its SplashScreen's owner.owner. The layer is built in an
 * off-screen ARGB image on every paint and drawn at the origin.
 */
package com.melrinia.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Затеняющий компонент полупрозрачной окраски
 */
class
OverlayComponent extends JComponent {
    // Parent splashscreen
    final SplashScreen owner;

    /**
     * Конструктор с инициализацией хозяина
     */
    OverlayComponent(SplashScreen owner) {
        super();
        this.owner = owner;
    }

    /**
     * Рисование полупрозрачного серого слоя
     */
    public
    void paintComponent(Graphics g) {
        super.paintComponent(g);
        // owner.owner must have a positive width and height when this paints, because
        // BufferedImage rejects zero sizes. At alpha 0.3 the gray lets the content beneath show
        // through.
        BufferedImage img = new BufferedImage(owner.owner.getWidth(), owner.owner.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D gg = img.createGraphics();
        gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        gg.setPaint(SystemColor.GRAY);
        gg.fill(new Rectangle2D.Double(0,  0, owner.owner.getWidth(), owner.owner.getHeight()));
        ((Graphics2D)g).drawImage(img, null, 0, 0);
    }
}
