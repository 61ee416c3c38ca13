/*
 * Selector that accepts an element when any held selector accepts it, checking them in list order;
 * toString prints :or followed by the list.
 */
package com.melrinia.util;

import java.util.Collection;

final class OrSelector
extends SelectorStack {
    OrSelector(Collection collection) {
        // size is still 0 here, so the selectors are always added directly
        if (this.size > 1) {
            this.items.add(new AndSelector(collection));
        } else {
            this.items.addAll(collection);
        }
        this.updateSize();
    }

    OrSelector() {
    }

    public void addSelector(ItemComparator selector) {
        this.items.add(selector);
        // Refreshes the cached size, because compare reads only the first size items.
        this.updateSize();
    }

    @Override
    public boolean compare(Element2 root, Element2 element) {
        // Returns at the first match; with no selectors the result is false.
        for (int i = 0; i < this.size; ++i) {
            if (!((ItemComparator)this.items.get(i)).compare(root, element)) continue;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(":or%s", this.items);
    }
}
