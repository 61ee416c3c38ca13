/*
 * Loads a file tree node's children when the node is expanded, but only if lazy loading is on.
 * Collapsing is ignored.
 */
package com.melrinia.ui;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeExpansionHandler implements TreeExpansionListener {
    final FileTree owner;

    TreeExpansionHandler(FileTree owner) {
        this.owner = owner;
    }

    public void treeCollapsed(TreeExpansionEvent treeExpansionEvent) {
    }

    public void treeExpanded(TreeExpansionEvent treeExpansionEvent) {
        if (treeExpansionEvent.getPath() != null) {
            final Object node = treeExpansionEvent.getPath().getLastPathComponent();
            // A node whose children have already been loaded is skipped, so expanding it again
            // does no further loading.
            if ((node instanceof FileItem) && owner.lazyLoading && ((FileItem) node).hasPendingChildren()) {
                owner.loadChildren((FileItem) node);
            }
        }
    }
}
