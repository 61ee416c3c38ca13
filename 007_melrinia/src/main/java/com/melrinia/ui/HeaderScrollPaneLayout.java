package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.ScrollPaneLayout;

/**
 * Раскладка прокручиваемой таблицы.
 * Если вертикальная полоса прокрутки скрыта, шапка сужается,
 * а справа от нее остается место под угловой компонент.
 */
public class HeaderScrollPaneLayout extends ScrollPaneLayout {
    final BufferedTable owner;

    public HeaderScrollPaneLayout(BufferedTable owner) {
        this.owner = owner;
    }

    @Override
    public void layoutContainer(Container p) {
        // The default layout runs first; this only changes the header and corner bounds it
        // produced.
        super.layoutContainer(p);
        if ((vsb == null) || (!vsb.isVisible())) {
            if ((colHead != null) && (upperRight != null)) {
                Rectangle bounds = (Rectangle) colHead.getBounds().clone();
                // With no vertical bar the header gives up 13 px on the right for the corner. For
                // example, width 400 becomes a 387 px header and a corner at x=388, 13 px wide.
                bounds.width -= 13;
                colHead.setBounds(bounds);
                bounds.x = bounds.width + 1;
                bounds.width = 13;
                upperRight.setBounds(bounds);
            }
        }
    }
}
