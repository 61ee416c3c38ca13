package com.melrinia.security.gost;

public final class EmptyText {
    /**
     * Always returns the same empty string literal.
     */
    public static String emptyString() {
        return "";
    }
}
