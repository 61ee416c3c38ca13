package com.melrinia.util;

/**
 * A value with an order of its own, which a table search compares by instead of by equality.
 */
public interface SortableValue {
    /** Negative, zero or positive as this value is below, equal to or above the other. */
    int compareWith(SortableValue other);
}
