/*
 * Matcher holding one expected object in which only isFalse does real work, testing equality, for
 * example isFalse(null) is true only when expected is null. The other boolean checks return false,
 * and compareValues throws RuntimeException.
 */
package com.melrinia.util;

public class ObjectComparator2 implements ValueMatcher {

    private Object expected;

    public ObjectComparator2(Object expected) {
        this.expected = expected;
    }

    @Override
    public boolean accepts(Object values) {
        return false;
    }

    @Override
    public boolean isEnd(Object values) {
        return false;
    }

    @Override
    public boolean isSet(Object values) {
        return false;
    }

    @Override
    public boolean isTrue(Object values) {
        return false;
    }

    @Override
    public boolean isFalse(Object values) {

        return values == null? expected == null: values.equals(expected);

    }

    @Override
    public int compareValues(Object left, Object right) {
        throw new RuntimeException("Cannot use method \"compare (Object one, Object two)\" from ObjectComparator");
    }
}
