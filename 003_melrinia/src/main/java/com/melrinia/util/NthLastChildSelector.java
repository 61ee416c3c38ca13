/*
 * Supplies nth-last-child matching to NthSelector: compareFromEnd returns the parent's
 * child-element count minus getNth, so 5 children and getNth 2 give 3.
 */
package com.melrinia.util;

public final class NthLastChildSelector extends NthSelector {
    public NthLastChildSelector(int value, int step) {
        super(value, step);
    }

    @Override
    protected int compareFromEnd(Element2 left, Element2 right) {
        // position counted from the end of the parent's children
        return right.getParent().getChildElements().size() -
                right.getNth().intValue();
    }

    @Override
    protected String getSelectorName() {
        return "nth-last-child";
    }
}
