package com.melrinia.security.token.melrinia.integra;

/**
 * Carries both a text and a cause, and the cause is also kept for printing.
 */
@SuppressWarnings("serial")
public final class WrappedException extends IntegraException {
    /**
     * Constructor.
     */
    public WrappedException() {
        super();
    }

    /**
     * Constructor with parameter.
     *
     * @param txt    error text
     * @param cause  error trigger
     */
    public WrappedException(final String txt, final Throwable cause) {
        // Only this path stores the cause in the private field that printStackTrace and toString
        // read.
        super(txt, cause);
    }
}
