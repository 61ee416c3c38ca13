/*
 * Unchecked exception that records the crypto type which failed and, optionally, the throwable
 * behind the failure.
 */
package com.melrinia.security.gost;

/**
 * Supported but defect crypto factory exception.
 */
public class DefectiveCryptoFactoryException extends RuntimeException {
    private String cryptoType;
    private Throwable defectReason;

    public DefectiveCryptoFactoryException(String type) {
        cryptoType = type;
    }

    public DefectiveCryptoFactoryException(String type, String message) {
        super(message);
        cryptoType = type;
    }

    public DefectiveCryptoFactoryException(String type, Throwable defect) {
        // A null defect throws NullPointerException here. The throwable is kept only in
        // defectReason, not as the standard cause, so getCause() returns null.
        super(defect.getMessage());
        cryptoType = type;
        defectReason = defect;
    }

    public String getCryptoType() {
        return cryptoType;
    }

    public Throwable getDefectReason() {
        return defectReason;
    }
}
