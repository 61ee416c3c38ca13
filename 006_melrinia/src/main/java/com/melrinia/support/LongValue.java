package com.melrinia.support;

/**
 * Compares values as Long.
 */
public class LongValue extends com.melrinia.util.ValueNode {

    public LongValue() {}

    public LongValue(Object value) {
        super(value);
    }

    @Override
    public Comparable toComparable(Object value) {
        return toLong(value);
    }

    public Long toLong(Object value) {
        // A Long is returned as is. Any other object is parsed from its text, so Integer 5 becomes
        // 5L but "1.5" throws NumberFormatException. Null gives IllegalArgumentException.
        if (value instanceof Long)
            return (Long)value;
        else if (value != null) {
            return Long.valueOf(value.toString());
        }

        throw new IllegalArgumentException();
    }
}
