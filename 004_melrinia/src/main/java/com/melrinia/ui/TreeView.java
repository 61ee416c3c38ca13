/*
 * A JTree subclass whose nodes hold ObservableItem user objects under a DefaultMutableTreeNode
 * root. Every constructor ends in configure, which sets single selection and a custom renderer.
 * Items are added at the top level or below a parent found by equals. Lookups walk the tree
 * recursively from the root, some matching by equals, findItem by getValue, and selectItem by
 * label among top-level nodes only.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Single-selection tree whose nodes are DefaultMutableTreeNode objects holding ObservableItem user
 * objects; the lookup methods cast nodes without checking.
 */
public class TreeView extends JTree {
	public TreeView() {
		// The default root has a null user object, so the item walks skip it.
		super(new DefaultMutableTreeNode());
		configure();
	}

	public TreeView(Object value[]) {
		super(value);
		configure();
	}
	
	public TreeView(Hashtable value) {
		super(value);
		configure();
	}

	public TreeView(Vector value) {
		super(value);
		configure();
	}

	public TreeView(TreeModel newModel) {
		super(newModel);
		configure();
	}

	public TreeView(TreeNode root) {
		super(root);
		configure();
	}

	public TreeView(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		configure();
	}
	
	private void configure() {
		setAutoscrolls(true);
		setEditable(false);
		setExpandsSelectedPaths(true);
		// JTree.lineStyle None is the Metal look and feel's client property for drawing no
		// connecting lines.
		putClientProperty("JTree.lineStyle", "None");
		setShowsRootHandles(true);
		setCellRenderer(new NodeTreeCellRenderer());
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	}

	/**
	 * Matches itemId against each item's getValue, not the item itself; a null id returns null at
	 * once.
	 */
	public ObservableItem findItem(Object itemId) {
		if(itemId == null) return null;
		return findItemIn(itemId, (DefaultMutableTreeNode)getModel().getRoot());
	}

	private ObservableItem findItemIn(Object itemId, DefaultMutableTreeNode node) {
		// Children are searched before the node itself, so a match deeper in the tree wins over
		// one higher up, and the root is checked last.
		for(Enumeration children = node.children(); children.hasMoreElements();) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
			ObservableItem item = findItemIn(itemId, child);
			if(item != null) return item;
		}

		ObservableItem item = (ObservableItem)node.getUserObject();
		if(item != null && itemId.equals(item.getValue())) return item;
		else return null;
	}

	/**
	 * Shows the ObservableItem label in place of the user object's toString; other values pass through
	 * unchanged.
	 */
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Unwraps a node to its user object so that an ObservableItem is shown by its label.
		Object item = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)value).getUserObject() : value;
		if(item instanceof ObservableItem) value = ((ObservableItem)item).getLabel();
		return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
	}

	/**
	 * Appends at the top level. reload fires a structure change from the root, so the view
	 * refreshes the whole tree, and the root is hidden once the first item is added.
	 */
	public ObservableItem addItem(ObservableItem cell) {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		root.add(new DefaultMutableTreeNode(cell));
		model.reload();
		if(isRootVisible()) {
			setRootVisible(false);
		}

		return cell;
	}

	/**
	 * Returns null when no node below the root holds an item equal to parent.
	 */
	public ObservableItem addChildItem(ObservableItem parent, ObservableItem child) {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		
		if(insertChild(root, parent, child)) return child;
		else return null;
	}
	
	private boolean insertChild(DefaultMutableTreeNode node, ObservableItem parent, ObservableItem child) {
		// Pre-order search: each child is checked before its subtree, so with duplicates the first
		// one met receives the child. The root itself is never matched.
		for(Enumeration children = node.children(); children.hasMoreElements();) {
			DefaultMutableTreeNode element = (DefaultMutableTreeNode)children.nextElement();
			Object item = element.getUserObject();
			
			if(item != null && item instanceof ObservableItem && item.equals(parent)) {
				element.add(new DefaultMutableTreeNode(child));
				return true;
			} else if(insertChild(element, parent, child)) return true;
		}
		
		return false;
	}

	/**
	 * contract true collapses the node's path and false expands it; null means the item was not
	 * found.
	 */
	public ObservableItem setItemExpanded(ObservableItem item, boolean contract) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getModel().getRoot();
		node = findNode(node, item);
		if(node != null) {
			ArrayList list = new ArrayList();
			// Builds the path from the node up to the root, inserting at the front so the root
			// comes first.
			while(node != null) {
				list.add(0, node);
				node = (DefaultMutableTreeNode)node.getParent();
			}
			
			TreePath path = new TreePath(list.toArray());
			if(contract) collapsePath(path);
			else expandPath(path);
			return item;
		} else return null;
	}
	
	/**
	 * Pre-order search by equals on the user object, starting with the node passed in.
	 */
	private DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, ObservableItem item) {
		Object wrap = node.getUserObject();
		if(wrap != null && wrap.equals(item)) {
			return node;
		}
		
		for(Enumeration children = node.children(); children.hasMoreElements();) {
			node = (DefaultMutableTreeNode)children.nextElement();
			if((node = findNode(node, item)) != null) return node;
		}
		
		return null;
	}
	
	/**
	 * Returns every non-null user object in pre-order, including nested ones; arraycopy throws
	 * ArrayStoreException if any of them is not an ObservableItem.
	 */
	public ObservableItem[] getItems() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getModel().getRoot();
		Object items[] = collectItems(node).toArray();
		ObservableItem result[] = new ObservableItem[items.length];
		System.arraycopy(items, 0, result, 0, items.length);
		return result;
	}
	
	private ArrayList collectItems(DefaultMutableTreeNode node) {
		ArrayList list = new ArrayList();
		Object object = node.getUserObject();
		if(object != null) list.add(object);
		for(Enumeration children = node.children(); children.hasMoreElements();) {
			node = (DefaultMutableTreeNode)children.nextElement();
			list.addAll(collectItems(node));
		}
		
		return list;
	}

	public void setAutoWrap(boolean enabled) {
		// A row height of 0 makes JTree ask the renderer for each row's height; the flag itself is
		// stored as the autoWrapEnabled client property.
		setRowHeight(0);
		putClientProperty("autoWrapEnabled", new Boolean(enabled));
	}

	public void setListener(ComponentEventBinder layouter) {
	}

	/**
	 * Uses the lead selection path and returns null when nothing is selected.
	 */
	public ObservableItem getSelectedItem() {
		TreePath path = getSelectionModel().getLeadSelectionPath();
		if(path == null) return null;
		Object value = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		return (ObservableItem)value;
	}
	
	/**
	 * Searches only the root's direct children, compares labels, and selects the first match;
	 * nothing changes when none matches.
	 */
	public void selectItem(ObservableItem item) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getModel().getRoot();
		for(Enumeration root = node.children(); root.hasMoreElements();) {
			node = (DefaultMutableTreeNode)root.nextElement();
			ObservableItem cell = (ObservableItem)node.getUserObject();
			if(cell != null && item.getLabel().equals(cell.getLabel())) {
				TreePath path = new TreePath(node.getPath());
				getSelectionModel().setSelectionPath(path);
				break;
			}
		}
	}
	
	public ObservableItem[] getSelectedItems() {
		TreePath paths[] = getSelectionModel().getSelectionPaths();
		// Returns null, not an empty array, when nothing is selected.
		if(paths == null) return null;
		int size = getSelectionModel().getSelectionCount();
		ObservableItem result[] = new ObservableItem[size];
		for(int i = 0; i < size; i++) {
			result[i] = (ObservableItem)((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
		}
		return result;
	}

	public void setMultipleSelection(boolean enable) {
		if(enable) {
			getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		} else {
			getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
	}

	/**
	 * The result includes the item itself first, followed by all its descendants. Example: A with
	 * child B, which has child C, gives [A, B, C]. If the item is not found, collectItems receives
	 * null and throws NullPointerException.
	 */
	public ObservableItem[] getChildItems(ObservableItem item) {
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)getModel().getRoot();
		DefaultMutableTreeNode node = findNode(parent, item);
		Object result[] = collectItems(node).toArray();
		ObservableItem children[] = new ObservableItem[result.length];
		System.arraycopy(result, 0, children, 0, result.length);
		return children;
	}

	/**
	 * Counts direct children only, and throws NullPointerException when the item is not in the
	 * tree.
	 */
	public int countChildren(ObservableItem item) {
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)getModel().getRoot();
		DefaultMutableTreeNode node = findNode(parent, item);
		return node.getChildCount();
	}

	public boolean hasChildren(ObservableItem item) {
		return countChildren(item) > 0;
	}
}
