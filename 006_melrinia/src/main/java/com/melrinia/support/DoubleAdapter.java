/*
 * Converts arbitrary values to Double so they can be compared as numbers.
 */
package com.melrinia.support;

/**
 * Type adapter for java.lang.Double values.
 */
public final class DoubleAdapter extends com.melrinia.util.ValueNode {
    public DoubleAdapter() {
    }

    public DoubleAdapter(Object value) {
        super(value);
    }

    /**
     * A Double is returned unchanged; any other non-null value is parsed from its text, so Integer
     * 5 becomes "5" and then 5.0. Text that is not a number makes Double.valueOf throw
     * NumberFormatException. Null throws IllegalArgumentException.
     */
    public Double toDouble(Object value) {
        if (value instanceof Double) {
            return ((Double) value);
        } else if (value != null) {
            return Double.valueOf(value.toString());
        }
        throw new IllegalArgumentException();
    }

    @Override
    public Comparable toComparable(Object value) {
        return toDouble(value);
    }
}
