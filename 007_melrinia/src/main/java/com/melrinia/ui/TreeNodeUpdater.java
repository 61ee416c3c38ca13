/*
 * Runnable that builds an XML item from five string parts and adds it to a JTree, either at the
 * root or under the node found by a path. The tree's model must be a DefaultTreeModel with a
 * DefaultMutableTreeNode root, or the casts in run fail.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Поток обновления узла дерева
 */
final class TreeNodeUpdater implements Runnable {
    final JTree tree;
    final String targetNode;
    final String part1;
    final String part2;
    final String part3;
    final String part4;
    final String part5;
    final ComponentEventBinder callback;

    TreeNodeUpdater(JTree tree, String targetNode,
        String part1, String part2, String part3, String part4, String part5,
        ComponentEventBinder callback)
    {
        this.tree = tree;
        this.targetNode = targetNode;
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
        this.part4 = part4;
        this.part5 = part5;
        this.callback = callback;
    }

    public void run() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) ((DefaultTreeModel) tree.getModel()).getRoot();

        // A null targetNode adds to the root; in both branches the parts go to buildXmlItem in the
        // order 1, 5, 2, 3, 4.
        if (targetNode == null) {
            // Добавление в корень дерева
            ScreenBuilder.populateTree(GuiHelper.buildXmlItem(part1, part5, part2, part3, part4), tree, rootNode, callback);
        } else {
            // Добавление в найденный узел
            DefaultMutableTreeNode parent = GuiHelper.findNodeByPath(rootNode, targetNode);
            // A path that matches no node adds nothing and reports nothing.
            if (parent != null)
                ScreenBuilder.populateTree(GuiHelper.buildXmlItem(part1, part5, part2, part3, part4), tree, parent, callback);
        }
    }
}
