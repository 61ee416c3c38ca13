/*
 * Exception that keeps an optional cause in the inherited cause field, taking its message from the
 * cause when none is given.
 */
package com.melrinia.util;

public class ChainedException extends BaseException {

    public ChainedException() {
        super();
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public ChainedException(Throwable cause) {
        // A null cause throws NullPointerException here.
        super(cause.getLocalizedMessage());
        this.cause = cause;
    }

}
