/*
 * Reports why a response failed validation as a Cause value. The second constructor fixes the
 * cause to NOT_ACTUAL_RESPONSE and also records a certificate serial and a next-update date;
 * otherwise both stay null. getMessage returns toString, so the message always lists serial, date
 * and cause, and strings added through append do not appear in it.
 */
package com.melrinia.security.pkix.exception;

import java.util.Date;

public class ResponseValidateException extends PKIXException {

    public enum Cause {
        UNSUPPORTED_TYPE,
        INVALID_REQUEST_SIGNATURE,
        TIMEOUT,
        NOT_ACTUAL_RESPONSE;

        /**
         * Копирует значения перечисления
         * 
         * @return массив, содержащий копию значений перечисления
         */
        public static Cause[] copyValues() {
            // Hands the caller its own array, which it may change without affecting later calls.
            return values().clone();
        }
    }

    private String certSerial;
    private Date nextUpdate;
    private final Cause failureCause;

    public ResponseValidateException(Cause failure) {
        failureCause = failure;
    }

    public ResponseValidateException(String certSerial, Date nextUpdate) {
        failureCause = Cause.NOT_ACTUAL_RESPONSE;
        this.certSerial = certSerial;
        // Keeps a copy so later changes to the caller's Date do not alter this one; a null date
        // throws NullPointerException here.
        this.nextUpdate = new Date(nextUpdate.getTime());
    }

    public Cause getFailureCause() {
        return failureCause;
    }

    public String getCertSerial() {
        return certSerial;
    }

    public Date getNextUpdate() {
        // Returns a copy for the same reason, or null when nextUpdate is not set.
        return nextUpdate == null ? null : new Date(nextUpdate.getTime());
    }

    /**
     * Overridden to reuse toString, so the text is built from the fields and not from a stored
     * message.
     */
    public String getMessage() {
        return toString();
    }

    public String toString() {
        return new StringBuilder("ResponseValidateException [certSN=").append(certSerial).append(", nextUp=")
                .append(nextUpdate).append(", cause=").append(failureCause).append("]").toString();
    }

}
