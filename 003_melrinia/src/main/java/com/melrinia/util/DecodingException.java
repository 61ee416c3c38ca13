package com.melrinia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic exception thrown when some kind of problem during decoding occurs.
 * Keeps the nested cause of the exception, if any, and collects contextual
 * information about where it occurred while unwinding the calls stack.
 */
public class DecodingException extends Exception {

    public static final String DECODING_ERROR_PREFIX = "Decoding error ";

    /**
     * Serial version UID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cause of this exception, if it is nested.
     */
    private DecodingException cause;

    /**
     * Contexts are stored in the order they are added, which is innermost first.
     */
    private final List contexts = new ArrayList();

    /**
     * Creates a <b>decoding exception</b> instance with a message explaining
     * where and what went wrong with decoding this.
     *
     * @param message the explanatory message of what went wrong
     */
    public DecodingException(String message) {
        super(message);
    }

    /**
     * Creates a nested <b>decoding exception</b> instance with a nested
     * decoding exception and the specified messages where and what went
     * wrong with decoding this one after the previous exception occurred.
     *
     * @param cause the decoding exception that was the cause of this one.
     * @param message the explanatory message of what went wrong
     */
    public DecodingException(DecodingException cause, String message) {
        super(DECODING_ERROR_PREFIX + message);
        this.cause = cause;
    }

    /**
     * Adds the specified contextual information to this decoding exception.
     *
     * @param context information on where the error occurred
     */
    public void addContext(String context) {
        this.contexts.add(context);
    }

    /**
     * Contexts are printed newest first, ending with the message, e.g. "outer >> inner >> msg".
     */
    private void appendContexts(StringBuffer buf) {
        for (int i = this.contexts.size() - 1; i >= 0; i--) {
            buf.append((String)this.contexts.get(i));
            buf.append(" >> ");
        }
        buf.append(this.getMessage());
    }

    /**
     * Returns a string representation of this decoding exception, specifically
     * including the contexts added so far by its invoker.
     *
     * @return a string representation of this exception
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getName());
        buf.append(": ");
        this.appendContexts(buf);
        return buf.toString();
    }

    /**
     * Returns a description of this decoding exception followed by the
     * descriptions of its nested causes.
     *
     * @return a description of this decoding exception chain
     */
    public String describeChain() {
        StringBuffer buf = new StringBuffer();
        this.appendContexts(buf);
        // Nested causes are joined with the same separator, so the whole chain reads as one line.
        if (this.cause != null) {
            buf.append(" >> ");
            buf.append(this.cause.describeChain());
        }
        return buf.toString();
    }
    
}
