/*
 * Matches values against a fixed reference string by lexicographic String.compareTo order.
 * accepts, isEnd, isSet and isTrue test strictly after, at-or-after, strictly before and
 * at-or-before the reference, and each returns false for any non-String value. isFalse is plain
 * equality that tolerates null on both sides. If reference is null, the four ordering tests throw
 * NullPointerException from compareTo for String inputs.
 */
package com.melrinia.util;

public final class StringComparisonFilter implements ValueMatcher{

    private String reference;


    public StringComparisonFilter(String reference)
    {
        super();

        this.reference = reference;
    }


    @Override
    public boolean accepts(Object value) {
        if (value instanceof String) {
            // Writes the comparison result to standard output on every call before returning the
            // same result.
            System.out.println(((String) value).compareTo(reference) > 0);
            return ((String) value).compareTo(reference) > 0;
        }
        else return false;

    }


    @Override
    public boolean isEnd(Object value) {
        if (value instanceof String) {
            return ((String) value).compareTo(reference) >= 0;
        }
        else return false;
    }

    @Override
    public  boolean isSet(Object value) {
        if (value instanceof String) {
            return ((String) value).compareTo(reference) < 0;
        }
        else return false;
    }

    @Override
    public boolean isTrue(Object value) {
        if (value instanceof String) {
            return ((String) value).compareTo(reference) <= 0;
        }
        else return false;
    }

    @Override
    public boolean isFalse(Object value) {
        // A null value matches only a null reference; otherwise String.equals decides, so
        // non-Strings never match a non-null reference.
        if (value == null){
            return reference == null;
        }
        return value.equals(reference);
    }

    @Override
    public int compareValues(Object value1, Object value2)
    {
        if ((value1 instanceof String) && (value2 instanceof String)) {
            return ((String) value1).compareTo((String) value2);
        }
        else {
            // Nulls sort first: (null, "a") gives -1 and ("a", null) gives 1. A non-String paired
            // with anything, such as (null, 5), throws.
            if (value1 == null && value2 == null) {
                return 0;
            } else if (value1 == null && value2 instanceof String) {
                return -1;
            } else if (value2 == null && value1 instanceof String) {
                return 1;
            }
            throw new IllegalArgumentException("Unable to compare a non String objects.");
        }
    }



}
