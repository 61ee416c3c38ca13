package com.melrinia.util;

import com.melrinia.awtx.LabeledItem;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree renderer for LabeledItem nodes: the text is the tree's (DocumentTree gives the label), the
 * icon is the item's own when it has one, else the renderer's open/closed/leaf icon.
 */
class ItemTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        Object item = value instanceof DefaultMutableTreeNode
                ? ((DefaultMutableTreeNode) value).getUserObject() : value;
        if (item instanceof LabeledItem && ((LabeledItem) item).getIcon() != null)
            setIcon(new ImageIcon(((LabeledItem) item).getIcon()));
        return this;
    }
}
