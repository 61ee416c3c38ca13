package com.melrinia.util;

import java.lang.Comparable;

/**
 * Base of the value matchers of the object database: the subclass turns a stored value into a
 * Comparable, which is compared with the value given to the condition (none for a matcher that
 * only sorts).
 */
public abstract class ValueNode implements ValueMatcher {

    private Comparable value;

    public ValueNode() {
    }

    /**
     * @param value the condition's value, already of the type toComparable returns
     */
    public ValueNode(Object value) {
        this.value = (Comparable) value;
    }

    public abstract Comparable toComparable(Object value);

    private int compare(Object data) {
        return toComparable(data).compareTo(value);
    }

    public boolean accepts(Object data) {
        return data != null && compare(data) > 0;
    }

    public boolean isEnd(Object data) {
        return data != null && compare(data) >= 0;
    }

    public boolean isSet(Object data) {
        return data != null && compare(data) < 0;
    }

    public boolean isTrue(Object data) {
        return data != null && compare(data) <= 0;
    }

    public boolean isFalse(Object data) {
        return data == null ? value == null : compare(data) == 0;
    }

    /**
     * Null sorts before any value.
     */
    public int compareValues(Object value1, Object value2) {
        if (value1 == null || value2 == null)
            return value1 == null ? (value2 == null ? 0 : -1) : 1;
        return toComparable(value1).compareTo(toComparable(value2));
    }
}
