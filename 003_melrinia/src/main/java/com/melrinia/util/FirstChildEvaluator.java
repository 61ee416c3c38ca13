/*
 * Matches an element whose sibling index is 0, provided it has a parent that is not the
 * ContainerNode document.
 */
package com.melrinia.util;

public final class FirstChildEvaluator extends ItemComparator {
    @Override
	public boolean compare(Element2 root, Element2 element) {
        Element2 p = element.parent();
        return p != null && !(p instanceof ContainerNode) && element.elementSiblingIndex().intValue() == 0;
    }

    @Override
    public String toString() {
        return ":first-child";
    }
}
