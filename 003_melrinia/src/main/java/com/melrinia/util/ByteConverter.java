/*
 * Converts a value to a Byte: a Byte is returned as is, any other non-null value is parsed from
 * its toString text, and null throws IllegalArgumentException.
 */
package com.melrinia.util;

public final class ByteConverter extends ValueNode {
    public ByteConverter() {
    }

    public ByteConverter(Object value) {
        super(value);
    }

    @Override
    public Byte toComparable(Object value) {
        if (value instanceof Byte)
            return (Byte) value;
        if (value != null)
            return Byte.valueOf(value.toString());
        throw new IllegalArgumentException();
    }
}
