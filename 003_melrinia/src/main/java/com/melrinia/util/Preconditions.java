package com.melrinia.util;

/**
 * Argument checks of the markup parser and selector classes; a failed check throws
 * IllegalArgumentException.
 */
final class Preconditions {

    private Preconditions() {
    }

    static void notNull(Object obj) {
        notNull(obj, "Object must not be null");
    }

    static void notNull(Object obj, String msg) {
        if (obj == null)
            throw new IllegalArgumentException(msg);
    }

    static void checkNotNull(Object obj) {
        notNull(obj);
    }

    static void notEmpty(String string) {
        if (string == null || string.length() == 0)
            throw new IllegalArgumentException("String must not be empty");
    }

    static void check(boolean val, String msg) {
        if (!val)
            throw new IllegalArgumentException(msg);
    }

    static void checkState(boolean val) {
        check(val, "Must be true");
    }
}
