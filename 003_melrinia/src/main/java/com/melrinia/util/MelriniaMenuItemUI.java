package com.melrinia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Класс - интерфейс поддержки пункта меню.
 * <p/>
 * Расширение: особая отрисовка фона выделенного пункта и минимальная высота.
 */
public class MelriniaMenuItemUI extends BasicMenuItemUI {
    /**
     * Минимальная высота пункта меню.
     */
    public static final int MIN_ITEM_HEIGHT = 22;

    private static final int ITEM_GAP_LEFT = 9;
    private static final int ITEM_GAP_RIGHT = 9;

    /**
     * Возвращает интерфейс поддержки пункта меню (JComponent).
     * Используется для инициализации интерфейса по умолчанию (UIManager).
     * @param component
     * @return
     */
    public static ComponentUI createUI(JComponent component) {
        // A new UI instance is returned for each component.
        return new MelriniaMenuItemUI();
    }

    /**
     * Перекрытый
     * <code>javax.swing.plaf.basic.BasicMenuItemUI</code> метод отрисовки фона.
     * Для выделенного пункта меню рисует собственный фон.
     * Без выделения, вызывает метод класса
     * <code>javax.swing.plaf.basic.BasicMenuItemUI</code>.
     */
    @Override
    protected void paintBackground(Graphics g,
                                   JMenuItem menuItem,
                                   Color bgColor) {
        if (menuItem.isArmed()) {
            // Bounds are relative to the parent, while painting is in the item's own coordinates,
            // so the origin is reset to 0,0.
            Rectangle r = new Rectangle(menuItem.getBounds());
            r.y = 0;
            r.x = 0;
            // An armed item gets a table-header style background instead of bgColor.
            SwingPainter.drawTableHeaderBorder(g, r, false);
        } else {
            super.paintBackground(g, menuItem, bgColor);
        }
    }

    /**
     * Ограничение на минимальный размер пункта меню - не менее MIN_ITEM_HEIGHT.
     * @param c
     * @param checkIcon
     * @param arrowIcon
     * @param defaultTextIconGap
     * @return
     */
    @Override
    protected Dimension getPreferredMenuItemSize(JComponent c,
                                                 Icon checkIcon,
                                                 Icon arrowIcon,
                                                 int defaultTextIconGap) {
        Dimension d = super.getPreferredMenuItemSize(c,
                checkIcon,
                arrowIcon,
                defaultTextIconGap);
        // Only the height is raised to the minimum; width and taller heights are left as computed.
        if (d.height < MIN_ITEM_HEIGHT) {
            d.height = MIN_ITEM_HEIGHT;
        }
        return d;
    }

    /**
     * Возвращает иконку-галочку пункта меню.
     * @param checkBox
     */
    public static Icon createIcon(boolean checkBox) {
        return (Icon) new CheckMarkIcon(checkBox);
    }
}
