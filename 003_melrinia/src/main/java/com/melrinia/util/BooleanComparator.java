/*
 * Turns a Date, or text in day.month.four-digit-year form, into epoch milliseconds so values
 * compare as Long timestamps. The value-taking constructor stores the converted time through the
 * parent, and toComparable converts each compared value the same way.
 */
package com.melrinia.util;

import java.lang.Comparable;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class BooleanComparator extends ValueNode {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public BooleanComparator() {
    }

    public BooleanComparator(Object value) {
        super(toTime(value));
    }

    /**
     * Static so the constructor can call it before the instance formatter field exists, hence its
     * own formatter. A null value fails in toString and, like any parse error, becomes a
     * message-less IllegalArgumentException.
     */
    private static Long toTime(Object value) {
        if (value instanceof Date) {
            return ((Date)value).getTime();
        }
        try {
            return new SimpleDateFormat("dd.MM.yyyy").parse(value.toString()).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    public Long parseTime(Object value) {

        if (value instanceof Date) {
            return ((Date)value).getTime();
        }

        try {
            return dateFormat.parse(value.toString()).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Comparable toComparable(Object value) {
        return parseTime(value);
    }
}
