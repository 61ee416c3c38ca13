package com.melrinia.security.token.melrinia.integra;

/**
 * Message-only exception with no cause.
 */
@SuppressWarnings("serial")
public final class ErrorException extends IntegraException {
    /**
     * Constructor.
     */
    public ErrorException() {
        super();
    }

    /**
     * Constructor with parameter.
     *
     * @param txt  error text
     */
    public ErrorException(final String txt) {
        super(txt);
    }
}
