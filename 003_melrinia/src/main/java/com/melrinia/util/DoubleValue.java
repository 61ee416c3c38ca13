package com.melrinia.util;

import java.lang.Comparable;

/**
 * ValueNode implementation which holds values as Doubles.
 *
 */
public final class DoubleValue
        extends ValueNode
{
    /** Creates a new DoubleValue object. */
    public DoubleValue() {
    }

    /**
     * Creates a new DoubleValue object from a raw value.
     *
     * @param value object to be held as a Double
     */
    public DoubleValue( final Object value ) {
        super(value);
    }

    /**
     * Converts an object to a Double.
     *
     * @param value the value to be converted
     *
     * @throws IllegalArgumentException if the value is null
     */
    public Double toDouble(final Object value) {
        // A Double passes through unchanged, avoiding a round trip through its string form.
        if (value instanceof Double) {
            return (Double)value;
        }
        else if (value != null) {
            // Any other non-null value is parsed from its toString(), so "2.5" becomes 2.5 and
            // unparsable text raises NumberFormatException.
            return Double.valueOf(value.toString());
        }
        throw new IllegalArgumentException();
    }

    /**
     * Converts its argument into a Double.
     *
     * @param value an object to be converted to a Double
     *
     * @return the value as a Double
     */
    @Override
    public Comparable toComparable( final Object value ) {
        // Comparisons therefore run numerically, so 10.0 sorts after 9.0 rather than before it as
        // text would.
        return toDouble(value);
    }
}
