/*
 * Checked PKIXException subtype with no state; constructors hand message and cause to the parent
 * unchanged.
 */
package com.melrinia.security.pkix.exception;

public class ExtensionException extends PKIXException {

    public ExtensionException() {
        /* Empty */
    }

    /**
     * Only this form keeps the cause in PKIXException's own field, so toString and printStackTrace
     * then use it.
     */
    public ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtensionException(String message) {
        super(message);
    }

    public ExtensionException(Throwable cause) {
        super(cause);
    }

}
