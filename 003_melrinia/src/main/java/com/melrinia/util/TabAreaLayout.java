package com.melrinia.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane layout whose size covers the selected component's height and the widest of all tab
 * components, so switching tabs does not change the width.
 */
class TabAreaLayout extends BasicTabbedPaneUI.TabbedPaneLayout {
    final TabbedPaneUI owner;

    TabAreaLayout(TabbedPaneUI owner) {
        // Inner class of BasicTabbedPaneUI, so it must be created on the owner instance.
        owner.super();
        this.owner = owner;
    }

    protected Dimension calculateSize(boolean minimum) {
        int tabPlacement = owner.tabPane.getTabPlacement();
        Insets insets = owner.tabPane.getInsets();
        Insets contentInsets = owner.getContentBorderInsets(tabPlacement);
        Insets tabAreaInsets = owner.getTabAreaInsets(tabPlacement);

        int height = contentInsets.top + contentInsets.bottom;
        int width = contentInsets.left + contentInsets.right;

        Component cmp = owner.tabPane.getSelectedComponent();
        if (cmp != null) {
            Dimension size = minimum ? cmp.getMinimumSize() : cmp.getPreferredSize();
            if (size != null) {
                height += size.height;
            }
        }
        width += maxComponentWidth(minimum);

        switch (tabPlacement) {
        case SwingConstants.LEFT:
        case SwingConstants.RIGHT:
            // Side tabs: height must fit the tallest tab plus the tab area insets, and the tab
            // area width is added next to the content.
            height = Math.max(height, owner.calculateMaxTabHeight(tabPlacement) 
                                        + tabAreaInsets.top + tabAreaInsets.bottom);
            width += owner.calculateTabAreaWidth(tabPlacement, owner.tabPane.getTabRunCount(), 
                                        owner.calculateMaxTabWidth(tabPlacement));
            break;
        case SwingConstants.BOTTOM:
        case SwingConstants.TOP:
        default:
            // The width must be at least large enough for the widest tab.
            width = Math.max(width, owner.calculateMaxTabWidth(tabPlacement)
                                        + tabAreaInsets.left + tabAreaInsets.right);
            // Tab area height depends on the final width, because tab runs wrap at that width, so
            // the width is fixed first.
            height += preferredTabAreaHeight(tabPlacement, width);
            break;
        }
        // The pane's own insets are added last, outside both content and tab area.
        return new Dimension(width + insets.left + insets.right, height + insets.bottom + insets.top);
    }

    private int maxComponentWidth(boolean minimum) {
        int maxWidth = 0;
        for (int index = 0; index < owner.tabPane.getTabCount(); index++) {
            Component component = owner.tabPane.getComponentAt(index);
            if (component != null) {
                Dimension size = minimum ? component.getMinimumSize() : component.getPreferredSize();
                if (size != null) {
                    maxWidth = Math.max(size.width, maxWidth);
                }
            }
        }
        return maxWidth;
    }
}
