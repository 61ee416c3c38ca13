package com.melrinia.util;

/**
 * Thrown when an ASN.1 consistency check of Asn1Assert fails.
 */
public class AssertionFailureException extends RuntimeException {
    public AssertionFailureException() {
    }

    public AssertionFailureException(String message) {
        super(message);
    }
}
