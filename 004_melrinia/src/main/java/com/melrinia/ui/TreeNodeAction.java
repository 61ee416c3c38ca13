/*
 * Sets one account value node to a fixed enabled state and records the same tracking flag with the
 * ticker's account manager under the parent bank's key. It then refreshes the tree path from the
 * root to that parent.
 */
package com.melrinia.ui;

import com.melrinia.ticker.client.ClientTicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TreeNodeAction implements ActionListener
{
  final AccountTree owner;

  private ValueItem node;

  private boolean selected;

  public TreeNodeAction(AccountTree acbox, ValueItem node, boolean selected)
  {
    super();
    this.owner = acbox;
    this.node = node;
    this.selected = selected;
  }

  public void actionPerformed(ActionEvent e)
  {
    node.setEnabled(selected);
    ClientTicker ticker = (ClientTicker) TickerApplication.getInstance();
    // Throws ClassCastException unless the node's parent is a BankNode.
    ticker.getAccountManager().setTracked(((BankNode) node.getParent()).getBankKey(), node.getName2(), node
        .getUnit(), selected);
    // refresh the path from the root to the node's parent
    AccountTreeModel atm = (AccountTreeModel) owner.getModel();
    TreeNode2 root = (TreeNode2) atm.getRoot();
    atm.fireTreeChanged(new Object[]
    { root, node.getParent() });
  }

  /**
   * Accepts a TreeNode2 but casts it, so any node other than a ValueItem throws
   * ClassCastException.
   */
  public void setNode(TreeNode2 node)
  {
    this.node = (ValueItem) node;
  }

}
