/*
 * Matches an element when the wrapped comparator accepts at least one other element from its
 * getAllElements, printed as :has(...).
 */
package com.melrinia.util;

/**
 * CSS3 Pseudo-class :has() (an extension)
 */
class Has extends WrapperBase {

    public Has(ItemComparator evaluator) {
        this.delegate = evaluator;
    }

    @Override
    public boolean matches(Element2 root, Element2 element) {
        for (Element2 el : element.getAllElements()) {
            // Skips the element itself, so it cannot satisfy its own test.
            if (el != element && delegate.compare(root, el))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(":has(%s)", delegate);
    }

}
