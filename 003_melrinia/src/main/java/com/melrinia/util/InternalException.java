package com.melrinia.util;

/**
 * <code>InternalException</code> is an internal checked exception
 *  
 */
class InternalException extends Exception {
    private static final long serialVersion = 1L;
    /** Constructs the InternalException */
    InternalException() {
        // Carries no message or cause.
        super();
    }
}
