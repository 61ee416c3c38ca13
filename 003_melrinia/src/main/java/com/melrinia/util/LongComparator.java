package com.melrinia.util;

import java.lang.Comparable;

/**
 * ValueNode implementation which holds values as Longs.
 */
public final class LongComparator extends ValueNode {

    public LongComparator() {
    }

    public LongComparator(Object value) {
        super(value);
    }

    /**
     * A Long passes as is, other values are parsed from their string form; null is rejected.
     */
    public Comparable toComparable(Object value) {
        if (value instanceof Long)
            return (Long) value;
        if (value != null)
            return Long.valueOf(value.toString());
        throw new IllegalArgumentException();
    }
}
