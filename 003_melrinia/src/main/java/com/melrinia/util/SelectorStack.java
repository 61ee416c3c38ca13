/*
 * Base for selectors that hold an ordered list of selectors; size caches the list length and must
 * be refreshed with updateSize after the items change.
 */
package com.melrinia.util;

import java.util.ArrayList;
import java.util.Collection;

abstract class SelectorStack
extends ItemComparator {
    final ArrayList items;
    int size = 0;

    SelectorStack() {
        this.items = new ArrayList();
    }

    SelectorStack(Collection collection) {
        this();
        this.items.addAll(collection);
        this.updateSize();
    }

    ItemComparator peek() {
        if (this.size > 0) {
            return (ItemComparator)this.items.get(this.size - 1);
        }
        return null;
    }

    void replaceTop(ItemComparator selector) {
        // Needs at least one item, and leaves the size unchanged.
        this.items.set(this.size - 1, selector);
    }

    void updateSize() {
        this.size = this.items.size();
    }
}
