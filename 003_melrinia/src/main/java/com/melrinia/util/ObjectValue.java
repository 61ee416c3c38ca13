package com.melrinia.util;

import java.lang.Comparable;

/**
 * ValueNode for the other comparable values (BigDecimal, Date...), compared by their own order.
 */
public final class ObjectValue extends ValueNode {

    public ObjectValue(Object value) {
        super(value);
    }

    public Comparable toComparable(Object value) {
        if (value == null)
            throw new IllegalArgumentException();
        return (Comparable) value;
    }
}
