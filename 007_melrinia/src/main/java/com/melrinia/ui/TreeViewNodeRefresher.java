/*
 * Runnable that tells the tree's DefaultTreeModel that one node has changed so the view updates
 * it; the cast fails unless the tree uses a DefaultTreeModel.
 */
package com.melrinia.ui;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

final class TreeViewNodeRefresher implements Runnable {

    final TreeView tree;
    final DefaultMutableTreeNode node;

    TreeViewNodeRefresher( TreeView tree, DefaultMutableTreeNode node ) {
        this.tree = tree;
        this.node = node;
    }

    public void run() {
        DefaultTreeModel model;
        model = (DefaultTreeModel)tree.getModel();
        model.nodeChanged(node);
    }
}
