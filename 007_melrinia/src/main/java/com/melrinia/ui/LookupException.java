package com.melrinia.ui;

/**
 * A resource node that a path names is missing, not unique, or the path is malformed.
 */
public class LookupException extends RuntimeException {

    public LookupException() {
    }

    public LookupException(String message) {
        super(message);
    }

    public LookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
