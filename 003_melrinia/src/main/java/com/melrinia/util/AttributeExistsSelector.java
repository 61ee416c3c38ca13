/*
 * Selector matching an element that has an attribute with the stored key; the root argument is
 * ignored, and toString prints [key].
 */
package com.melrinia.util;

public final class AttributeExistsSelector
extends ItemComparator {
    private String key;

    public AttributeExistsSelector(String string) {
        this.key = string;
    }

    @Override
    public boolean compare(Element2 root, Element2 element) {
        return element.hasAttribute(this.key);
    }

    @Override
    public String toString() {
        return String.format("[%s]", this.key);
    }
}
