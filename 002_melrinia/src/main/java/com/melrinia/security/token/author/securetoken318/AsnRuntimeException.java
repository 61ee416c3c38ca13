/*
 * Unchecked exception that the ASN.1 helpers throw for failed assertions and encoding errors.
 */
package com.melrinia.security.token.author.securetoken318;

public final class AsnRuntimeException extends RuntimeException {
    public AsnRuntimeException() {
    }

    public AsnRuntimeException(String reason) {
        super(reason);
    }
}
