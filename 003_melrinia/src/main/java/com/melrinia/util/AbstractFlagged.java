/*
 * Gives XzFilter implementations fixed answers: required, not nullable and valid, plus a shared
 * DEFAULT_MASK constant.
 */
package com.melrinia.util;

abstract class AbstractFlagged implements XzFilter {

    public static final long DEFAULT_MASK = 0x21l;

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
