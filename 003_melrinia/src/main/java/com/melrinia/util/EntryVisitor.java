package com.melrinia.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Класс для вставки значений в упорядоченный список произвольных объектов.
 * Для сравнения используется компаратор com.melrinia.util.ObjectComparator
 */
public class EntryVisitor {

    /**
     * entries list
     */
    private Vector items;

    /**
     * compare method
     */
    private ObjectComparator comparator;

    /**
     * visitor with default comparator
     */
    public EntryVisitor() {
        this(new DefaultComparator());
    }

    /**
     * visitor with custom comparator
     * @param comparator custom comparator
     */
    public EntryVisitor(ObjectComparator comparator) {
        items = new Vector();
        this.comparator = comparator;
    }
    
    /**
     * current comparator
     * @return current comparator
     */
    public ObjectComparator getComparator() {
        return comparator;
    }
    
    /**
     * insert new item after all equal items
     * @param item new item
     */
    public void insert(Object item) {
        // An empty list is handled here because the search below reads elementAt(mid) before its
        // exit test, which would fail with no elements.
        if (items.size() == 0) {
            items.addElement(item);
            return;
        }
        // Binary search over the half-open range [first, last); when the loop ends, first is the
        // insertion index. For items 1,3,5 and new item 4: mid 1 holds 3, so first becomes 2; mid
        // 2 holds 5, so last becomes 2; 4 goes in at index 2.
        int first = 0;
        int last = items.size();
        for (;;) {
            int mid = (first + last) / 2;
            int cmp = comparator.compare(item, items.elementAt(mid));
            if (cmp == 0) {
                // An equal item was found; scanning forward past every equal neighbour places the
                // new item after them, keeping insertion order among equal items.
                first = findUpperBound(mid + 1, item);
                break;
            } else if (cmp < 0) {
                last = mid;
            } else {
                first = mid + 1;
            }
            if (first >= last) break;
        }
        items.insertElementAt(item, first);
    }

    /**
     * clear visitor entries
     */
    public void clear() {
        items.removeAllElements();
    }
    
    /**
     * enumerate ordered items
     * @return enumeration for items list
     */
    public Enumeration elements() {
        return items.elements();
    }
    
    /**
     * visitor has no entries
     * @return true, if visitor is empty
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }
    
    /**
     * number of visitors entries
     * @return visitor entries count
     */
    public int size() {
        return items.size();
    }
    
    /**
     * Returns the first index at or after first whose item does not compare equal to the given
     * one, or size() if all remaining items are equal.
     */
    private int findUpperBound(int first, Object item) {
        while (first < items.size() && 0 == comparator.compare(item, items.elementAt(first))) {
            ++first;
        }
        return first;
    }
}
