/*
 * Tree model rooted at a node built from the file tree and file system view; false makes nodes
 * without children the leaves.
 */
package com.melrinia.ui;

import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeModel;

class FileTreeModel extends DefaultTreeModel {

    final FileTree tree;

    public FileTreeModel( FileTree tree, FileSystemView view) {
        super( new RootFileNode( tree, view), false);
        this.tree = tree;
    }
}
