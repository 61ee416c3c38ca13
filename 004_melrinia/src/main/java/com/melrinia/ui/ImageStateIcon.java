package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * A check box or radio button icon drawn from four images: selected, not selected, and the same
 * two disabled (paths relative to this package).
 */
public class ImageStateIcon implements Icon, UIResource, Serializable {

    private final transient Image on;
    private final transient Image off;
    private final transient Image onDisabled;
    private final transient Image offDisabled;

    public ImageStateIcon(String on, String off, String onDisabled, String offDisabled) {
        this.on = BundleLoader.loadImage(ImageStateIcon.class, on);
        this.off = BundleLoader.loadImage(ImageStateIcon.class, off);
        this.onDisabled = BundleLoader.loadImage(ImageStateIcon.class, onDisabled);
        this.offDisabled = BundleLoader.loadImage(ImageStateIcon.class, offDisabled);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        ButtonModel model = ((AbstractButton) c).getModel();
        Image image;
        if (model.isEnabled()) {
            image = model.isSelected() ? on : off;
        } else {
            image = model.isSelected() ? onDisabled : offDisabled;
        }
        g.drawImage(image, x, y, c);
    }

    public int getIconWidth() {
        return on.getWidth(null);
    }

    public int getIconHeight() {
        return on.getHeight(null);
    }
}
