/*
 * Matches an element that is the last child of its parent, comparing its index with the parent's
 * child count.
 */
package com.melrinia.util;

/**
 * Comparator for tag last-child
 */
public final class LastChildSelector extends ItemComparator {

	public LastChildSelector() {
	}

	@Override
	public boolean compare(Element2 scope, Element2 et) {
		Element2 parent = et.getParent();
		// An element without a parent, or whose parent is a ContainerNode, never matches.
		return parent != null && !(parent instanceof ContainerNode) && et.getIndex() == parent.getChildren().size() - 1;
	}

	@Override
	public String toString() {
		return ":last-child";
	}

}
