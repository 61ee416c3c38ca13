package com.melrinia.util;

/**
 * Matches an element when any of its previous siblings matches the wrapped
 * {@link ItemComparator}.
 */
class PrevAncestorSelector extends WrapperBase {   
        
    public PrevAncestorSelector(ItemComparator selector) {
        this.delegate = selector;
    }

    /**
     * root itself never matches. Previous element siblings are checked nearest first, returning
     * true on the first match.
     */
    public boolean matches(Element2 root, Element2 el) {
        if (root == el) {
            return false;
        }
        Element2 e = el.previousElementSibling();
        while (e != null) {
            if (delegate.compare(root, e)) {
                return true;
            }
            e = e.previousElementSibling();
        }
        return false;        
    }

    public String toString() {
        return String.format(":prev*%s", delegate);
    }

}
