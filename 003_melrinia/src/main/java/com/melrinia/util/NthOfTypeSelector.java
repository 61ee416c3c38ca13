/*
 * Implements the nth-of-type selector by counting the reference node's position among its siblings
 * of the same type.
 */
package com.melrinia.util;

public class NthOfTypeSelector extends NthSelector {

    public NthOfTypeSelector(int type, int repeat) {
        super(type, repeat);
    }

    @Override
    protected int getIndex(Element2 foundNode, Element2 refNode) {
        int index = 0;
        // Counting is 1-based and includes the node itself. For siblings p, div, p with the last p
        // as reference, the index is 2.
        for (Element2 child : (Iterable<Element2>) refNode.getParent().getChildren()) {
            if (child.getType().equals(refNode.getType()))
                ++index;
            if (child == refNode) break;
        }
        return index;
    }

    @Override
    protected String getName() {
        return "nth-of-type";
    }
}
