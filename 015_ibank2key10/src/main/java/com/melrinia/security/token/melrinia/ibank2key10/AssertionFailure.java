/*
 * Unchecked exception that DerEncoder.assertTrue and DerEncoder.fail throw when an internal check
 * fails.
 */
package com.melrinia.security.token.melrinia.ibank2key10;

/**
 * Exception for assertion failures
 */
public final class AssertionFailure extends RuntimeException {
    public AssertionFailure() {
    }

    public AssertionFailure(String msg) {
        super(msg);
    }
}
