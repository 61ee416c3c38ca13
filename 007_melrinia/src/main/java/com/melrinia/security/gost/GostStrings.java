package com.melrinia.security.gost;

/**
 * Provides a static helper that returns the empty string literal.
 */
public final class GostStrings {
    public static String emptyString() {
        return "";
    }
}
