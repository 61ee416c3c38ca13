/*
 * Renders rows of a file tree. The default renderer first sets colours and selection, then for
 * DirectoryNode values the text and icon are replaced with those from the owner's file view for
 * its current directory.
 */
package com.melrinia.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Рендерер узла дерева файловой системы
 */
class
FileTreeCellRenderer extends DefaultTreeCellRenderer {
    // Parent file system provider
    final FileChooserDialog fileModel;

    /**
     * Parent initializer
     */
    FileTreeCellRenderer(FileChooserDialog fileModel) {
        super();
        this.fileModel = fileModel;
    }

    /**
     * Окраска узлов дерева
     */
    public
    Component getTreeCellRendererComponent(
        JTree tree, 
        Object value, 
        boolean sel, 
        boolean expanded, 
        boolean leaf, 
        int row, 
        boolean hasFocus
    ) {
        // leaf is forced to false, so the default styling treats every node as a branch. Values
        // that are not DirectoryNode keep the text the default renderer gives them.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, false, row, hasFocus);
        if (value instanceof DirectoryNode) {
            DirectoryNode node = (DirectoryNode)value;
            setText(fileModel.getFileView(fileModel.currentDirectory).getName(node.getFile()));
            setIcon(fileModel.getFileView(fileModel.currentDirectory).getIcon(node.getFile()));
        }
        return this;
    }
}
