package com.melrinia.util;

/**
 * Selects elements that have a sibling index equal to the supplied value
 */
public final class IndexEqualsEvaluator extends TaggedObject {

    /**
     * Create a new IndexEquals evaluator.
     *
     * @param number The sibling index
     */
    public IndexEqualsEvaluator(int number) {
        super(number);
    }

    @Override
    public boolean matches(Element2 root, Element2 element) {
        // Compares the element's sibling index with the number given to the constructor, held as
        // tagNumber.
        return element.elementSiblingIndex().intValue() == tagNumber;
    }

    @Override
    public String toString() {
        return String.format(":eq(%d)", tagNumber);
    }
}
