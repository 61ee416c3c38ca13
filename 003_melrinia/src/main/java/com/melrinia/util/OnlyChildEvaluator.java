/*
 * Matches an element whose parent, other than the ContainerNode document, has exactly one child
 * element, namely it.
 */
package com.melrinia.util;

public final class OnlyChildEvaluator extends ItemComparator {
    @Override
	public boolean compare(Element2 root, Element2 element) {
        Element2 p = element.parent();
        return p != null && !(p instanceof ContainerNode) && p.childElements().size() == 1;
    }

    @Override
    public String toString() {
        return ":only-child";
    }
}
