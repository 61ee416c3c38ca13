package com.melrinia.util;

/**
 * An item that holds one value (for a labeled item: the business object it presents).
 */
public interface ValueHolder {
    Object getValue();

    void setValue(Object value);
}
