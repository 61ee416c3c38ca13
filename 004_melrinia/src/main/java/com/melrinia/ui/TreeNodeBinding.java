/*
 * Pairs a DirectoryNode with a JTree in one object.
 */
package com.melrinia.ui;

import javax.swing.JTree;

final class TreeNodeBinding {
    DirectoryNode node;
    JTree tree;

    public TreeNodeBinding(DirectoryNode node, JTree tree) {
        this.node = node;
        this.tree = tree;
    }
}
