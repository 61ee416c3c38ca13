package com.melrinia.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A check box or radio button icon drawn from four images of this package: selected, not
 * selected, and the same two disabled.
 */
public class IconBase implements Icon {

    private final transient Image on;
    private final transient Image off;
    private final transient Image onDisabled;
    private final transient Image offDisabled;

    public IconBase(String on, String off, String onDisabled, String offDisabled) {
        this.on = image(on);
        this.off = image(off);
        this.onDisabled = image(onDisabled);
        this.offDisabled = image(offDisabled);
    }

    private static Image image(String name) {
        ImageIcon icon = SwingPainter.loadIcon(name);
        return icon == null ? null : icon.getImage();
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
        return on == null ? 0 : on.getWidth(null);
    }

    public int getIconHeight() {
        return on == null ? 0 : on.getHeight(null);
    }
}
