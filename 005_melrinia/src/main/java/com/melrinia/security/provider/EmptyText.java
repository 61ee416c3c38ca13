package com.melrinia.security.provider;

public final class EmptyText {
    /**
     * Always returns the same empty string literal.
     */
    public static String emptyString() {
        return "";
    }
}
