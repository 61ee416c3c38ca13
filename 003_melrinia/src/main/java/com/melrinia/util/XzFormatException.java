package com.melrinia.util;

/**
 * Thrown when the input is not in the XZ format.
 */
public class XzFormatException extends EncodingException {

    private static final long serialVersionUID = 3L;

    /**
     * The message is fixed.
     */
    public XzFormatException() {
        super("Input is not in the XZ format");
    }
}
