/*
 * Refreshes a directory tree node when it is expanded, but only if the owner's refreshOnExpand
 * flag is set and the node is a FileEntry that is already loaded; collapses are ignored.
 */
package com.melrinia.util;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/**
 * Expanding action handler.
 *
 */
class TreeExpansionHandler implements TreeExpansionListener{

	final DirectoryChooserUI owner;

	TreeExpansionHandler(DirectoryChooserUI owner) {
		this.owner=owner;
	}
	
	public void treeCollapsed(TreeExpansionEvent event){
		//do nothing
	}

	public void treeExpanded(TreeExpansionEvent event){
		if(event.getPath()!=null){
			Object node = event.getPath().getLastPathComponent();
			if(node instanceof FileEntry){
				if (owner.refreshOnExpand && ((FileEntry) node).isLoaded()){
					owner.refreshNode((FileEntry) node);
				}
			}
		}
	}
}
