package com.melrinia.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * UI of LinkButton: its text in the button's active colour (underlined) under the mouse, in its
 * disabled colour when disabled, else in its foreground.
 */
public class LinkButtonUI extends BasicButtonUI {

    private static final LinkButtonUI sharedInstance = new LinkButtonUI();

    public static ComponentUI createUI(JComponent c) {
        return sharedInstance;
    }

    protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        Color color = b.getForeground();
        if (b instanceof LinkButton) {
            LinkButton link = (LinkButton) b;
            if (!model.isEnabled()) {
                color = link.getDisabledColor();
            } else if (model.isRollover()) {
                color = link.getActiveColor();
            }
        }
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        int y = textRect.y + fm.getAscent();
        BasicGraphicsUtils.drawString(g, text, model.getMnemonic(), textRect.x, y);
        if (model.isEnabled() && model.isRollover()) {
            g.drawLine(textRect.x, y + 1, textRect.x + fm.stringWidth(text), y + 1);
        }
    }
}
