package com.melrinia.util;

/**
 * Class CharacterComparator verifies matching between column's
 * value (Character) and some parameter.
 *
 */
public final class CharacterComparator implements ValueMatcher {

    /** Parameter */
    private char value;

    // Constructor
    // -----------------------------------------------------------------------------------------------
    /**
     * Creates a Character comparator without a parameter.
     */
    public CharacterComparator() { }

    /**
     * Creates a comparator having a single Character parameter.
     */
    public CharacterComparator(Object value) {
        // The argument must be a Character; anything else throws ClassCastException, and null
        // throws NullPointerException.
        this.value = ((Character) value).charValue();
    }

    // Public methods
    // -----------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------
    // Implementation ValueMatcher
    // ------------------------------------------------------------------------------------
    /**
     * Check for column's value to be greater than parameter.
     */
    public boolean accepts(Object data) {
        // Each matcher method returns false for any non-Character value, including null, instead
        // of throwing.
        if (data instanceof Character) {
            // The comparator created without a parameter compares against the char zero.
            return ((Character) data).charValue() > value;
        }
        return false;
    }

    /**
     * Check for column's value to be greater than or equal to the parameter.
     */
    public boolean isEnd(Object data) {
        if (data instanceof Character) {
            return ((Character) data).charValue() >= value;
        }
        return false;
    }

    /**
     * Check for column's value to be less than the parameter.
     */
    public boolean isSet(Object data) {
        if (data instanceof Character) {
            return ((Character) data).charValue() < value;
        }
        return false;
    }

    /**
     * Check for column's value to be less than or equal to the parameter
     */
    public boolean isTrue(Object data) {
        if (data instanceof Character) {
            return ((Character) data).charValue() <= value;
        }
        return false;
    }

    /**
     * Check for column's value to be equal to the parameter.
     */
    public boolean isFalse(Object data) {
        if (data instanceof Character) {
            return ((Character) data).charValue() == value;
        }
        return false;
    }

    /**
     * Compare two Character objects.
     */
    public int compareValues(Object data1, Object data2) {
        // Only a pair of Characters is compared; a mix such as a Character and a String throws.
        if (data1 instanceof Character && data2 instanceof Character) {
            if (((Character) data1).charValue() > ((Character) data2).charValue()) {
                return 1;
            }
            else if (((Character) data1).charValue() == ((Character) data2).charValue()) {
                return 0;
            }
        }
        else {
            throw new IllegalArgumentException("Unable to compare a non Character objects.");
        }

        // Reached only when both are Characters and data1 is smaller, for example 'a' against 'b'
        // gives -1.
        return -1;
    }
}
