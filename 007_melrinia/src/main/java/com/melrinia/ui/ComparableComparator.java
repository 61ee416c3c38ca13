package com.melrinia.ui;

import java.util.Comparator;

/**
 * Orders two sort keys by their natural order through MessageSection.compareNullable; nulls first.
 */
final class ComparableComparator implements Comparator {
    public int compare(Object first, Object second) {
        return MessageSection.compareNullable((Comparable) first, (Comparable) second);
    }
}
