/*
 * Checked PKIXException subtype that adds nothing; each constructor forwards its arguments to the
 * parent.
 */
package com.melrinia.security.pkix.exception;

public class CmsException extends PKIXException {

    public CmsException() {
        /* Empty */
    }

    /**
     * Only here does PKIXException keep the cause for its toString and printStackTrace.
     */
    public CmsException(String message, Throwable cause) {
        super(message, cause);
    }

    public CmsException(String message) {
        super(message);
    }

    public CmsException(Throwable cause) {
        super(cause);
    }

}
