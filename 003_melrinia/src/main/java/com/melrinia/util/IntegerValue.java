/*
 * Integer version of ValueNode: every value is converted to an Integer for comparison, either by
 * cast or by parsing its string form.
 */
package com.melrinia.util;

import java.lang.Comparable;

public class IntegerValue extends ValueNode {

    public IntegerValue() {
    }

    public IntegerValue(Object initial) {
        super(initial);
    }

    public Integer toInteger(Object source) {
        if (source instanceof Integer) {
            return (Integer) source;
        } else if (source != null) {
            return Integer.valueOf(source.toString());
        }
        // Null input ends here, while a non-numeric string fails earlier in Integer.valueOf with
        // NumberFormatException.
        throw new IllegalArgumentException();
    }

    @Override
    public Comparable toComparable(Object value) {
        return toInteger(value);
    }
    
}
