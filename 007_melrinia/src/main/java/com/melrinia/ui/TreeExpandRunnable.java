/*
 * Runnable that expands a tree path, then adds it to the selection without clearing other selected
 * paths.
 */
package com.melrinia.ui;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

final class TreeExpandRunnable implements Runnable {
    final JTree tree;
    final TreePath path;

    TreeExpandRunnable(JTree tree, TreePath path) {
        this.tree = tree;
        this.path = path;
    }

    public void run() {
        tree.expandPath(path);
        tree.addSelectionPath(path);
    }
}
