/*
 * A value comparator that supports only equality with the stored value: every ordering check
 * returns false and compare throws.
 */
package com.melrinia.support;

public class ObjectComparator implements ValueComparator {
    private Object value;

    public ObjectComparator(Object value) {
        this.value = value;
    }

    @Override
    public boolean isLessThan(Object value) {
        return false;
    }

    @Override
    public boolean isGreaterThan(Object value) {
        return false;
    }

    @Override
    public boolean isLessOrEqual(Object value) {
        return false;
    }

    @Override
    public boolean isGreaterOrEqual(Object value) {
        return false;
    }

    @Override
    public boolean matchesValue(Object value) {
        // A null argument matches only a null stored value; otherwise the argument's equals
        // decides the match.
        return (value == null) ? this.value == null : value.equals(this.value);
    }

    @Override
    public int compare(Object v1, Object v2) {
        // Callers must not use this comparator for sorting.
        throw new RuntimeException("Cannot use method \"compare (Object one, Object two)\" from ObjectComparator");
    }
}
