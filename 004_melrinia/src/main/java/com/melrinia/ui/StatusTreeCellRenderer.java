/*
 * Picks tree-node icons by the dialog's display mode, then sets a plain font sized by whether the
 * row is a leaf. On every render the mode is read from the ClientTickerDialog that is the
 * top-level ancestor of the tree's parent panel.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class StatusTreeCellRenderer extends DefaultTreeCellRenderer
{

	private Icon negativeRemIcon = BundleLoader.loadIcon(ClientTickerDialog.class, "rc/negativeRem.gif");
	private Icon leafIcon = BundleLoader.loadIcon(ClientTickerDialog.class, "rc/leafIcon.gif");
	private Icon leafFullIcon = BundleLoader.loadIcon(ClientTickerDialog.class, "rc/leafIconFull.gif");
	private Icon leafEmptyIcon = BundleLoader.loadIcon(ClientTickerDialog.class, "rc/leafIconEmpty.gif");
	private Icon positiveRemIcon = BundleLoader.loadIcon(ClientTickerDialog.class, "rc/positiveRem.gif");

	public StatusTreeCellRenderer()
	{
		super();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		TreeNode2 node = (TreeNode2) value;
		// Advanced mode is assumed when the tree has no parent yet.
		boolean advancedMode = true;
		JPanel jp = (JPanel) tree.getParent();
		if (jp != null)
		{
			advancedMode = ((ClientTickerDialog) jp.getTopLevelAncestor()).getAdvancedMode();
		}
		if (advancedMode)
		{

			if (node instanceof ValueItem)
			{
				if (((ValueItem) node).isEnabled())
					setIcon(leafFullIcon);
				else
					setIcon(leafEmptyIcon);
			}

		}
		else
		{
			// set Leaf Icon for simple tree mode
			setLeafIcon(leafIcon);

			// set IncludeRem/ExcludeRem icons
			if (node instanceof ValueItem)
			{
				// An included value shows the positive icon. An excluded one shows the negative
				// icon only if it is not also included. A value that is neither keeps the default
				// icon.
				if (((ValueItem) node).isIncluded())
				{
					setIcon(positiveRemIcon);
				}
				else
				{
					if (((ValueItem) node).isExcluded())
						setIcon(negativeRemIcon);
				}
			}
		}

		// Checked after both modes, so an IncomingNode gets the leaf icon whatever icon the mode
		// chose.
		if (node instanceof IncomingNode)
		{
			setIcon(leafIcon);
		}
		Font f = c.getFont();
		// Leaves use 11 points and branches 12.
		f = f.deriveFont(Font.PLAIN).deriveFont(leaf ? (float) 11 : (float) 12);
		setFont(f);
		return this;
	}
}
