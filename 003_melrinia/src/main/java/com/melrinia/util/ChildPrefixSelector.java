/*
 * Selector matching an element when any of its attribute keys starts with the stored prefix; it
 * renders as [^prefix].
 */
package com.melrinia.util;

import java.util.List;

public final class ChildPrefixSelector
extends ItemComparator {
    private String keyPrefix;

    public ChildPrefixSelector(String string) {
        this.keyPrefix = string;
    }

    @Override
    public boolean compare(Element2 root, Element2 element) {
        // Stops at the first match; an element with no attributes yields false, and an empty
        // prefix matches any attribute.
        for (Attribute2 attribute2 : (List<Attribute2>)element.getAttributes().asList()) {
            if (!attribute2.getKey().startsWith(this.keyPrefix)) continue;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("[^%s]", this.keyPrefix);
    }
}
