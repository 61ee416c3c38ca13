package com.melrinia.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer that takes icons, font style and tooltip from a ObservableItem user object. The node and
 * cached icon are per-cell state and are cleared before and after each render so no cell inherits
 * another's values.
 */
public class NodeTreeCellRenderer extends DefaultTreeCellRenderer {
	
	private ObservableItem node;
	private Icon cachedIcon;
	
	public NodeTreeCellRenderer() {
		super();
		setIconTextGap(2);
	}
		

	
	@Override
	public Icon getClosedIcon() {
		if (node != null && node.getIcon() != null) {
			return buildNodeIcon();
		}
		
		return super.getClosedIcon();
	}

	
	
	/**
	 * Caches the icon only for the current render; clearState drops it, so each cell builds its
	 * own.
	 */
	private Icon buildNodeIcon() {
		if(cachedIcon == null) {
			cachedIcon = new ImageIcon(node.getIcon());
		}
		
		return cachedIcon;
	}



	/**
	 * An "itemIcon" Image property wins over the node image; a value of any other type is ignored.
	 */
	@Override
	public Icon getLeafIcon() {
		if (node != null) {
			Object icon = node.getField("itemIcon");
			if (icon instanceof Image) {
				return new ImageIcon((Image) icon);
			} else if (node.getIcon() != null) {
				return buildNodeIcon();
			}
		}
		return super.getLeafIcon();
	}


	@Override
	public Icon getOpenIcon() {
		
		if (node != null && node.getField("altIcon") != null) {
			Object icon = node.getField("altIcon");
			if(icon instanceof Image) {
				return new ImageIcon((Image)icon);
			}
		}
		
		return super.getOpenIcon();
	}



	/* 
	 * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	@Override
	public Component getTreeCellRendererComponent(
		JTree theTree,
		Object value,
		boolean selected,
		boolean expanded,
		boolean leaf,
		int row,
		boolean hasFocus) {
		// Cleared first so a value that is not a ObservableItem node gets default icons instead of the
		// previous cell's.
		clearState();
				
		if (value instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) value;

			if (dmtn.getUserObject() instanceof ObservableItem) {

				this.node = (ObservableItem) dmtn.getUserObject();
			}
		}

		

		// The icon getters run inside this super call, which is why the node must be set before
		// it.
		JLabel label = (JLabel) super.getTreeCellRendererComponent(theTree, value, selected, expanded, leaf, row, hasFocus);
		label.setUI(new DividedLabelUI(this, selected));
		Font f = getFont();
		
		// "fontStyle" must be a String holding an integer Font style; anything else throws here.
		if (node != null && node.getField("fontStyle") != null) {
			label.setFont(f.deriveFont(
				Integer.parseInt((String) node.getField("fontStyle"))));

		} else if (f.getStyle() != Font.PLAIN) {
			label.setFont(f.deriveFont(Font.PLAIN));
		}
	
		if(node != null && node.getField("tooltip") != null) {
			label.setToolTipText((String)node.getField("tooltip"));
		} else {
			label.setToolTipText(null);
		}
		// The returned label keeps its settings; only this renderer's per-cell state is reset.
		clearState();
		return label;
	}



	private void clearState() {
		node = null;
		cachedIcon = null;
	}
	
}
