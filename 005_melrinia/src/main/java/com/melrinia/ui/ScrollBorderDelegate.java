/*
 * Border for scroll panes that delegates to one of three shared borders, chosen by the viewport's
 * view. A text component gets ScrollPaneBorder2, a table gets the Metal scroll-pane border, and
 * anything else gets a margin border. For components other than JScrollPane nothing is painted,
 * but the insets still come from the margin border.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * Рамки полос прокрутки. Отличаются от рамок jsp
 *  нужностью двух видов рамки (для текстового поля и таблицы) и рамки
 *  по умолчанию
 */
public class ScrollBorderDelegate implements java.io.Serializable, javax.swing.border.Border, javax.swing.plaf.UIResource {
        
    // рамки 
    private static ScrollPaneBorder2 textBorder = new ScrollPaneBorder2();
    private static javax.swing.plaf.basic.BasicBorders.MarginBorder defaultBorder = 
            new javax.swing.plaf.basic.BasicBorders.MarginBorder();
    private static javax.swing.plaf.metal.MetalBorders.ScrollPaneBorder tableBorder = 
            new javax.swing.plaf.metal.MetalBorders.ScrollPaneBorder();

    // нарисовать рамку, подходящую содержимому панели прокрутки
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // The view is looked up on every call, so swapping the pane's view switches the border
        // without replacing it.
        if (c instanceof JScrollPane) {
            Component view = ((JScrollPane)c).getViewport().getView();
            if (view instanceof JTextComponent) {
                textBorder.paintBorder(c, g, x, y, w, h);
            } else if (view instanceof JTable) {
                tableBorder.paintBorder(c, g, x, y, w, h);
            } else {
                defaultBorder.paintBorder(c, g, x, y, w, h);
            }
        }
    }

    /**
     * Расчитать размер рамки для указанного компонента
     * @param c компонент
     */
    public Insets getBorderInsets(Component c) {
        // A fresh Insets is passed so the margin border fills a new object rather than a shared
        // one.
        return computeInsets(c,new Insets(0, 0, 0, 0));
    }

    public Insets computeInsets(Component c, Insets insets) {
        if (c instanceof JScrollPane) {
            Component view = ((JScrollPane)c).getViewport().getView();
            if (view instanceof JTextComponent) {
                // The text branch ignores the supplied insets object.
                return textBorder.getBorderInsets(c);
            } else if (view instanceof JTable) {
                // Tables get fixed insets rather than those of the Metal border that paints them.
                return new Insets(1, 1, 2, 2);
            }
       }
        return defaultBorder.getBorderInsets(c, insets);
    }
    
    public boolean isBorderOpaque() {
        return true; 
    }    
    
}
