/*
 * JTree that delegates the tooltip text for each mouse event to the given FileTree.
 */
package com.melrinia.ui;

import java.awt.event.MouseEvent;

import javax.swing.JTree;

class TooltipTree extends JTree {
	final FileTree fileTree;

	TooltipTree(FileTree fileTree) {
		super();
		this.fileTree = fileTree;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		return this.fileTree.getTooltipText(event);
	}
}
