/*
 * Matches an element when some ancestor, searched upward from its parent and stopping at scope,
 * satisfies the wrapped comparator.
 */
package com.melrinia.util;

class ParentSelector
		extends WrapperBase {
	public ParentSelector(ItemComparator it) {
		this.delegate = it;
	}

	@Override
	public boolean compare(Element2 scope, Element2 et) {
		if (scope == et) {
			return false;
		}
		// Each parent is tested by the delegate before the stop check, so scope itself may still
		// be the matching ancestor.
		for (Element2 parent = et.getParent(); !delegate.compare(scope, parent); parent = parent.getParent()) {
			if (parent == scope) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format(":parent%s", new Object[]{delegate});
	}
}
