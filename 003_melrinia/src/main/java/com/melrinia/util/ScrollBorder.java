package com.melrinia.util;

import java.io.Serializable;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * Граница панели прокрутки, зависящая от ее содержимого
 */
public class ScrollBorder implements Serializable, javax.swing.border.Border, javax.swing.plaf.UIResource {
    /**
     * Граница текстового поля
     */
    static private TextBorder textBorder = new TextBorder();
    /**
     * Основная граница
     */
    static private javax.swing.plaf.basic.BasicBorders.MarginBorder marginBorder = new javax.swing.plaf.basic.BasicBorders.MarginBorder();
    /**
     * Граница полосы скроллинга
     */
    static private javax.swing.plaf.metal.MetalBorders.ScrollPaneBorder scrollPaneBorder = new javax.swing.plaf.metal.MetalBorders.ScrollPaneBorder();

    /**
     * Отрисовка границы
     *
     * @param c компонента
     * @param g графика
     * @param x, y позиция границы
     * @param width, height размеры границы
     */
    @Override
    public void paintBorder(java.awt.Component c, java.awt.Graphics g, int x,
                            int y, int width, int height) {

        // Only scroll panes are painted; other components get no border drawn.
        if (c instanceof JScrollPane) {
            java.awt.Component view = ((JScrollPane) c).getViewport().getView();
            if (view instanceof JTextComponent)
                textBorder.paintBorder(c, g, x, y, width, height);
            else if (view instanceof JTable)
                scrollPaneBorder.paintBorder(c, g, x, y, width, height);
            else
                marginBorder.paintBorder(c, g, x, y, width, height);
        }
    }

    /**
     * Задание размеров границы
     *
     * @param c компонента
     */
    @Override
    public java.awt.Insets getBorderInsets(java.awt.Component c) {
        // A fresh zeroed Insets is passed, so the margin border fills a new object each time.
        return computeInsets(c, new java.awt.Insets(0, 0, 0, 0));
    }

    /**
     * Вычисление размеров границы
     *
     * @param c компонента
     * @param insets границы компоненты
     */
    public java.awt.Insets computeInsets(java.awt.Component c, java.awt.Insets insets) {
        if (c instanceof javax.swing.JScrollPane) {
            java.awt.Component view = ((javax.swing.JScrollPane) c).getViewport().getView();
            // The inset choice follows the same view-type branches as paintBorder, so the painted
            // border and its size stay consistent.
            if (view instanceof javax.swing.text.JTextComponent)
                return textBorder.getBorderInsets(c);
            else if (view instanceof javax.swing.JTable) {
                // Fixed insets for tables: 1 on top and left, 2 on bottom and right.
                return new java.awt.Insets(1, 1, 2, 2);
            }
        }

        return marginBorder.getBorderInsets(c, insets);
    }

    /**
     * Граница непрозрачна
     */
    @Override
    public boolean isBorderOpaque() {
        // Reports the border as opaque, so Swing expects it to fill its whole area.
        return true;
    }
}
