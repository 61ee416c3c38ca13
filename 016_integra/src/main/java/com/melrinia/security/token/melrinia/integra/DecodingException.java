package com.melrinia.security.token.melrinia.integra;

/**
 * Thrown when decoding fails; it has no message-only constructor.
 */
@SuppressWarnings("serial")
public final class DecodingException extends IntegraException {
    /**
     * Constructor.
     */
    public DecodingException() { super(); }

    /**
     * Constructor with parameter.
     *
     * @param cause  error trigger
     */
    public DecodingException(final Throwable cause) { super(cause); }
}
