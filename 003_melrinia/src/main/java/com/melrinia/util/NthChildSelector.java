/*
 * Index selector whose position is the element's sibling index plus one, so a first child is
 * position 1.
 */
package com.melrinia.util;

public final class NthChildSelector extends IndexedSelector {

    
    public NthChildSelector(int a, int b) {
        super(a, b);
    }
 
    protected int computePosition(Element2 root, Element2 el) {
        return el.siblingIndex() + 1;        
    }

    protected String getPseudoName() {
        return "nth-child";
    }

}
