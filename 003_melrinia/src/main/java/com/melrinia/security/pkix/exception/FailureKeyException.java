/*
 * Checked PKIXException that carries a PKIFailureKey instead of a message; callers read it back
 * through getFailureKey.
 */
package com.melrinia.security.pkix.exception;

import com.melrinia.security.pkix.tsp.PKIFailureKey;

public class FailureKeyException extends PKIXException {
    private final PKIFailureKey failureKey;

    public FailureKeyException(PKIFailureKey failureKey) {
        // No message is set, so the inherited toString ends with the text null.
        super();
        this.failureKey = failureKey;
    }

    public PKIFailureKey getFailureKey() {
        return failureKey;
    }
}
