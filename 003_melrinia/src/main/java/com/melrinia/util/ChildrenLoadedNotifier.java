package com.melrinia.util;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * Run on the event thread once BackgroundTreeLoader has listed a directory: marks the node
 * changed and repaints the tree.
 */
final class ChildrenLoadedNotifier implements Runnable {

    final BackgroundTreeLoader owner;
    final JTree tree;
    final FileEntry node;

    ChildrenLoadedNotifier(BackgroundTreeLoader owner, JTree tree, FileEntry node) {
        this.owner = owner;
        this.tree = tree;
        this.node = node;
    }

    public void run() {
        ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
        tree.repaint();
    }
}
