package com.melrinia.util;

/**
 * Operator to deal with Comparison Predicates that use primitive Boolean objects.
 */
public final class BooleanPredicate implements ValueMatcher {
    private boolean value;

    public BooleanPredicate(Object rightValue) {
        // The constructor only accepts a Boolean. Anything else throws ClassCastException, and
        // null throws NullPointerException on unboxing.
        this.value = (Boolean) rightValue;
    }

    /**
     * This function logic is not implemented for this class.
     */
    @Override
    public boolean accepts(Object current) {
        return false;
    }

    /**
     * This function logic is not implemented for this class.
     */
    @Override
    public boolean isEnd(Object current) {
        return false;
    }

    /**
     * This function logic is not implemented for this class.
     */
    @Override
    public boolean isSet(Object value) {
        return false;
    }

    /**
     * This function logic is not implemented for this class.
     */
    @Override
    public boolean isTrue(Object value) {
        return false;
    }

    /**
     * Test are the current Object and the right value are equals.
     * @param left the value to compare.
     * @return true if left is a Boolean object, and its state is the same as right value.
     */
    @Override
    public boolean isFalse(Object left) {
        // Returns true only for a Boolean whose state equals the constructor value. Non-Boolean
        // input, including null, gives false.
        if (left instanceof Boolean)
            return ((Boolean)left).booleanValue() == this.value;
        else
            return false;
    }

    /**
     * This function logic is not implemented for this class.
     */
    @Override
    public int compareValues(Object one, Object two) {
        // Always throws, so callers must not use this operator to order values.
        throw new RuntimeException("Cannot use method \"compare (Object one, Object two)\" from BooleanComparator");
    }
}
