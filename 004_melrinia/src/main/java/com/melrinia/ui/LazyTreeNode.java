package com.melrinia.ui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Core class for the lazy inserting nodes.
 */
@SuppressWarnings("serial")
public abstract class LazyTreeNode extends DefaultMutableTreeNode {

    /**
     * Set to true before loadChildren() runs, not after.
     */
    private boolean loaded = false;

    public LazyTreeNode() {
	super();
    }

    public LazyTreeNode(Object val) {
	super(val);
    }

    public LazyTreeNode(Object val, boolean allowsChildren) {
	super(val, allowsChildren);
    }

    /**
     * Inserting sub-nodes (by demand).
     *
     * @see javax.swing.tree.TreeNode#getChildCount()
     */
    @Override
    public int getChildCount() {
	// The flag is raised first so that a child-count request made while loading, such as from
	// add(), does not start loading again.
	synchronized (this) {
	    if (!loaded) {
		loaded = true;
		loadChildren();
	    }
	}
	return super.getChildCount();
    }

    /**
     * Clean the node.
     */
    public void reset() {
	// Clears the flag so the next getChildCount() call loads children again.
	removeAllChildren();
	loaded = false;
    }

    /**
     * Is called on the first request of the child count to create the sub-nodes of this node.
     */
    protected abstract void loadChildren();

    /**
     * Shows whether loadChildren() was called or not.
     *
     */
    public boolean isLoaded() {
	return loaded;
    }
}
