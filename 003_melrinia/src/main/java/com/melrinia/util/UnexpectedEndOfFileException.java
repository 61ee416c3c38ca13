/*
 * Signals input that ends too early, as a DecodingException with a fixed message.
 */
package com.melrinia.util;

public class UnexpectedEndOfFileException extends DecodingException {
    private static final long serialVersionUID = 1L;

    public UnexpectedEndOfFileException() {
        super("Unexpected end-of-file encountered");
    }
}
