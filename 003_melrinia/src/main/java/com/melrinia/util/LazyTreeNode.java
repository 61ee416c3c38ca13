package com.melrinia.util;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class is lazy loading node derived from the 
 * <code>javax.swing.tree.DefaultMutableTreeNode</code>
 */
public abstract class LazyTreeNode extends DefaultMutableTreeNode {
	/**
	 * Indicator of the loading process
	 */
	private boolean loaded = false;
	/**
	 * Constructs a new instance of LazyTreeNode
	 */
	public LazyTreeNode() {
		super();
	}
	/**
	 * Constructs a new instance of LazyTreeNode
	 * @param userObject 
	 */
	public LazyTreeNode(Object userObject) {
		super(userObject);
	}
	/**
	 * Constructs a new instance of LazyTreeNode
	 * @param userObject 
	 * @param allowsChildren 
	 */
	public LazyTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}
	
	/**
	 * Returns the number of children <code>TreeNode</code>s the receiver
	 * contains. For the first time performs loading children
	 * @return the number of child
	 */
	@Override
	public int getChildCount() {
		// Locking on this and setting the flag before loadChildren runs means a reentrant call to
		// getChildCount from within loadChildren (for example via add) sees loaded already true
		// and does not recurse. The load runs once per reset.
		synchronized (this) {
			if (!loaded) {
				loaded = true;
				loadChildren();
			}
		}
		return super.getChildCount();
	}
	/**
	 * Reset node
	 */
	public void reset() {
		removeAllChildren();
		// Children are removed before the flag is cleared, so the next getChildCount reloads from
		// an empty list instead of appending duplicates. This method does not take the lock that
		// getChildCount holds.
		loaded = false;
	}
	
	/**
	 * Checks if receiver is loaded 
	 */
	public boolean isLoaded() {
		return loaded;
	}
	/**
	 * Load children for the receiver
	 */
	protected abstract void loadChildren();
}
