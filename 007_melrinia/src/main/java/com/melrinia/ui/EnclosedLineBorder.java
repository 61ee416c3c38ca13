package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import com.melrinia.util.ButtonBorder;

/**
 * One-pixel line border drawn only on the enclosed sides, a bit mask of ButtonBorder's TOP, BOTTOM,
 * LEFT and RIGHT (the same mask the ETCHED border takes).
 */
public class EnclosedLineBorder extends LineBorder {
    private int enclose = ButtonBorder.TOP | ButtonBorder.BOTTOM | ButtonBorder.LEFT | ButtonBorder.RIGHT;

    public EnclosedLineBorder() {
        super(UIManager.getColor("controlShadow"));
    }

    public void setEnclose(int enclose) {
        this.enclose = enclose;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(getLineColor());
        if ((enclose & ButtonBorder.TOP) != 0)
            g.drawLine(x, y, x + width - 1, y);
        if ((enclose & ButtonBorder.BOTTOM) != 0)
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        if ((enclose & ButtonBorder.LEFT) != 0)
            g.drawLine(x, y, x, y + height - 1);
        if ((enclose & ButtonBorder.RIGHT) != 0)
            g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }
}
