package com.melrinia.util;

import java.lang.Comparable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ValueNode for the other comparable values (BigDecimal, Date...), compared by their own order.
 * A document's stored content (DefaultContent, e.g. PersistentDocument.xcont) holds its dates as
 * dd.MM.yyyy text: against a date such a value is read as a date.
 */
public final class ObjectValue extends ValueNode {

    private final boolean dateValue;

    public ObjectValue(Object value) {
        super(value);
        dateValue = value instanceof Date;
    }

    public Comparable toComparable(Object value) {
        if (value == null)
            throw new IllegalArgumentException();
        if (dateValue && value instanceof String) {
            Date date = new SimpleDateFormat("dd.MM.yyyy").parse((String) value, new ParsePosition(0));
            return date != null ? date : (Comparable) value;
        }
        return (Comparable) value;
    }
}
