/*
 * A print item that lays out a list of child items. computeWidth passes a running padding value
 * through each child in turn and can stop early when a child is not ready. Because childIndex
 * keeps its place, a later call resumes at that child. Height is the tallest child plus a gap
 * above and below. The LayoutCell2 methods map onto these members.
 */
package com.melrinia.util;

import com.melrinia.harver.print.PreviewGraphicsEngine;

import java.util.ArrayList;
import java.util.List;

public class LayoutCell extends PrintItem implements LayoutCell2 {
	private static final int CHILD_GAP = 2;
	private static final int CONTAINER_PADDING = 12;
	
	private int childIndex;
	private List children = new ArrayList();
	
	public LayoutCell(PreviewGraphicsEngine nativeItem, List children) {
		super(nativeItem);
		this.children = children;
	}

	@Override
	public int computeWidth() {
		// The inherited ready and padding fields carry state between calls. With no children,
		// padding goes 0 + 2 + 2 + 12 = 16.
		if (!ready) {
			// This gap is added on every call that starts here, including calls that resume after
			// an unready child.
			padding += CHILD_GAP;
			while (childIndex < children.size()) {
				PrintItem item = (PrintItem)children.get(childIndex);
				item.setPadding(padding); 
				padding = item.computeWidth();
				// Returns the partial value and leaves childIndex on this child, so the next call
				// retries it.
				if (!item.isReady())
					return padding;
				childIndex++;
			}
			if (childIndex == children.size()) {
				ready = true;
				padding += CHILD_GAP;
				if (children.size() == 0) {
					padding += CONTAINER_PADDING;
				}
			}
		}
		return padding;
	}

	@Override
	public void onStart() {
		for (PrintItem item : (List<PrintItem>)children) {
			// Each child is placed 4 units left of this item's offsetX and CHILD_GAP below its
			// offsetY before it starts.
			item.setOffsetX(offsetX - 4);
			item.setOffsetY(offsetY + CHILD_GAP);
			item.onStart();
		}
	}
	
	@Override
	public int computeHeight() {
		int maxValue = 0;
		for (PrintItem item : (List<PrintItem>)children) {
			int height = item.computeHeight();
			if (height > maxValue)
				maxValue = height;
		}			 
		// For child heights 10 and 14 the result is 18; with no children it is 4.
		return maxValue + CHILD_GAP * 2;
	}

	// The table layout's names for the members above: the measured width is computeHeight, the
	// column's left edge and width are offsetY and offsetX, and onStart lays out the children.
	public int getPreferredWidth() {
		return computeHeight();
	}

	public void setOffset(int offset) {
		setOffsetY(offset);
	}

	public void setWidth(int width) {
		setOffsetX(width);
	}

	public void applyBounds() {
		onStart();
	}
}
