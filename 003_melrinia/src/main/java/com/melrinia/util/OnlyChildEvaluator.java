package com.melrinia.util;

/**
 * Evaluator printed as the :only-child selector; matching is done in compare.
 */
public final class OnlyChildEvaluator extends ItemComparator {
    @Override
	public boolean compare(Element2 root, Element2 element) {
        Element2 p = element.previousElementSibling();
        return p != null && !(p instanceof ContainerNode) && element.childElements().size() == 0;
    }

    @Override
    public String toString() {
        return ":only-child";
    }
}
