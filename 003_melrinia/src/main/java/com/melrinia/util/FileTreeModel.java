package com.melrinia.util;

import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeModel;

class FileTreeModel extends DefaultTreeModel {
	public FileTreeModel(
			DirectoryChooserUI owner, FileSystemView fileSystemView) {
		// The root node is a FileRootNode; false means leaf status is decided per node.
		super(new FileRootNode(owner, fileSystemView), false);
		this.owner = owner;
	}
	final DirectoryChooserUI owner;
}
