/*
 * Selects elements by their position counted backward among siblings with the same tag name, using
 * the a n+b rule inherited from NthOfTypeSelector.
 */
package com.melrinia.util;

/**
 * Implements the <code>:nth-last-of-type(a n+b)</code> pseudo-class for the selector.
 */
public class NthLastOfTypeSelector extends NthOfTypeSelector {

    public NthLastOfTypeSelector(int a, int b) {
        super(a, b);
    }

    @Override
    protected int countSameTypeSiblingsAfter(Element2 root, Element2 el) {
        int pos = 0;
        final ElementList siblings = el.parent().childElements();
        // Starts at el itself, so the last element of its type counts 1 and the one before it 2.
        for (int i = el.siblingIndex(); i < siblings.size(); i++) {
            if (((Element2) siblings.get(i)).tagName().equals(el.tagName())) pos++;
        }
        return pos;
    }

    @Override
    protected String cssName() {
        return "nth-last-of-type";
    }
}
