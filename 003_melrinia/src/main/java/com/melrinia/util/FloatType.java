/*
 * Value type whose values are converted to Float, so that they compare numerically.
 */
package com.melrinia.util;

import java.lang.Comparable;

/**
 * <p/>
 * Тип для представления чисел с плавающей запятой.
 */
public final class FloatType extends ValueNode {
    public FloatType() {
    }

    public FloatType(Object obj) {
        super(obj);
    }

    /**
     * A Float passes through unchanged. Anything else is parsed from toString, so "2.5" gives 2.5f
     * and non-numeric text throws NumberFormatException. Null throws IllegalArgumentException.
     */
    public Float toFloat(Object val) {
        if (val instanceof Float) {
            return (Float) val;
        } else if (val != null) {
            return Float.valueOf(val.toString());
        }
        throw new IllegalArgumentException();
    }

    public Comparable toComparable(Object val) {
        return toFloat(val);
    }
}
