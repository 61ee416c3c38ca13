/*
 * Renders file-tree nodes, taking each FileEntry's displayed name and icon from the owner's file
 * view for its file chooser.
 */
package com.melrinia.util;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class FileTreeCellRenderer extends DefaultTreeCellRenderer {

    final DirectoryChooserUI owner;

    FileTreeCellRenderer(DirectoryChooserUI owner) {
        this.owner = owner;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // Passing false for leaf makes the default renderer style every node as a non-leaf; for
        // FileEntry values the text and icon are then replaced.
        super.getTreeCellRendererComponent(tree, value,
                sel, expanded, false, row, hasFocus);
        if (value instanceof FileEntry) {
            FileEntry e = (FileEntry) value;
            setText(owner.getFileView(owner.fileChooser).getName(e.getFile()));
            setIcon(owner.getFileView(owner.fileChooser).getIcon(e.getFile()));
        }
        return this;
    }
}
