/*
 * Runnable that tells the tree's model, which must be a DefaultTreeModel, that the given node
 * changed, and then repaints the tree.
 */
package com.melrinia.ui;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

class TreeNodeRefresher implements Runnable {
   final TreePanel owner;
   final JTree tree;
   final FileItem node;

   TreeNodeRefresher(TreePanel owner, JTree tree, final FileItem node) {
      this.owner = owner;
      this.tree = tree;
      this.node = node;
   }

   public void run() {
      ((DefaultTreeModel)tree.getModel()).nodeChanged(node);
      tree.repaint();
   }

}
