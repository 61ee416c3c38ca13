/*
 * Unchecked exception carrying the numeric code and message from the native signer's error reply.
 */
package com.melrinia.signer;

public class SignerException extends RuntimeException {

    private int code;

    public SignerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
