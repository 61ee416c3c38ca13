package com.melrinia.security.token.melrinia.integra;

/**
 * Serial version id is left to the default, so serialized forms may not match across builds.
 */
@SuppressWarnings("serial")
public final class TokenException extends IntegraException {
    /**
     * Constructor.
     */
    public TokenException() {
        // Message and cause stay null.
        super();
    }

    /**
     * Constructor with parameter.
     *
     * @param txt  error text
     */
    public TokenException(final String txt) {
        // The message goes to the base class; the cause stays null.
        super(txt);
    }

    /**
     * Constructor with parameter.
     *
     * @param cause  error trigger
     */
    public TokenException(final Throwable cause) {
        super(cause);
    }
}
