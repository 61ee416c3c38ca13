/*
 * Shows the client's account tree with a hidden root, single selection, arrow icons for open and
 * closed branches, a LeftClickTreeUI and Enter rebound to a NoOpAction in place of JTree's default
 * binding. Expansion state survives a reload only through the nodes' hidden flag. saveExpansion
 * records in that flag whether each path is collapsed, the model then fires a root structure
 * change, and restoreExpansion collapses or expands each path to match. expandAll walks the tree
 * the same way, clearing the flag and expanding paths. The model must be an AccountTreeModel built
 * from TreeNode2 nodes.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class AccountTree extends JTree {
  ResourceBundle bundle =
      BundleLoader.loadBundle(ClientTickerDialog.class, "rc/ClientTickerDialog");

  public AccountTree(AccountTreeModel model) {
    super(model);
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    setRootVisible(false);
    // A single click toggles a branch instead of the default double click.
    setToggleClickCount(1);
    StatusTreeCellRenderer renderer = new StatusTreeCellRenderer();
    setCellRenderer(renderer);
    ImageIcon closedArrow = BundleLoader.loadIcon(
        ClientTickerDialog.class, "rc/rightArrow.png");
    ImageIcon openArrow = BundleLoader.loadIcon(
        ClientTickerDialog.class, "rc/downArrow.png");
    renderer.setClosedIcon(closedArrow);
    renderer.setOpenIcon(openArrow);
    renderer.setBackground(Color.WHITE);
    putClientProperty("JTree.lineStyle", "None");
    setUI(new LeftClickTreeUI());

    //отменяет стандартное поведение по нажатию enter, предусмотренное для JTree
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        "selectRow");
    getActionMap().put("selectRow", new NoOpAction(this));

    addMouseListener(new TreeContextMenuHandler(this));
  }

  /**
   * Разворачивает все дерево.
   * prerequisites: модель уже установлена
   */
  public void expandAll() {
    AccountTreeModel model = (AccountTreeModel) getModel();
    TreeNode2 root = (TreeNode2) model.getRoot();
    expandNode(root, new ArrayList());
  }

  /**
   * Builds each TreePath from the root down: every call appends its node and hands each child a
   * clone of the list, so siblings never see each other's entries. Only nodes whose isExpandable()
   * is false are expanded here.
   */
  private void expandNode(TreeNode2 node, ArrayList treePath) {
    treePath.add(node);

    if (!node.isExpandable()) {
      node.setHidden(false);
      TreePath path = new TreePath(treePath.toArray());
      expandPath(path);
    }

    for (TreeNode2 nodeChild : node.getChildren()) {
      expandNode(nodeChild, (ArrayList) treePath.clone());
    }
  }

  public void reload(boolean onlyVisible) {
    TreeNode2.setFilterHidden(onlyVisible);
    AccountTreeModel model = (AccountTreeModel) getModel();
    TreeNode2 root = (TreeNode2) model.getRoot();

    // Saving has to come before fireRootChanged, because a structure change at the root makes
    // JTree drop the expanded state of every path below it. restoreExpansion then reapplies what
    // was recorded.
    saveExpansion(root, new ArrayList());
    model.fireRootChanged();
    restoreExpansion(root, new ArrayList());
  }

  private void saveExpansion(TreeNode2 node, ArrayList treePath) {
    treePath.add(node);
    if (!node.isExpandable()) {
      TreePath path = new TreePath(treePath.toArray());
      node.setHidden(isCollapsed(path));
    }

    for (TreeNode2 nodeChild : node.getChildren()) {
      saveExpansion(nodeChild, (ArrayList) treePath.clone());
    }
  }

  private void restoreExpansion(TreeNode2 node, ArrayList treePath) {
    treePath.add(node);

    if (!node.isExpandable()) {
      TreePath path = new TreePath(treePath.toArray());
      if (node.getHidden()) {
        collapsePath(path);
      } else {
        expandPath(path);
      }
    }

    for (TreeNode2 nodeChild : node.getChildren()) {
      restoreExpansion(nodeChild, (ArrayList) treePath.clone());
    }
  }
}
