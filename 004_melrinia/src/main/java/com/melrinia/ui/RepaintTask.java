/*
 * Tells the tree model that a directory node changed and repaints the tree; run reads only the
 * tree and the node.
 */
package com.melrinia.ui;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

class RepaintTask implements Runnable
{
  final JTree tree;
  final DirectoryNode node;
  final TreeNodeLoader owner;

  RepaintTask(TreeNodeLoader owner, JTree tree, DirectoryNode node)
  {
    this.owner = owner;
    this.tree = tree;
    this.node = node;
  }

  public void run()
  {
    DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();
    tm.nodeChanged(node);
    tree.repaint();
  }
}
