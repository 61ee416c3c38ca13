package com.melrinia.security.file.iit;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when an error occurs in an encoded binary data structure.
 */
public class DecodingException extends java.io.IOException {

    /**
     * The decoding contexts.
     */
    private final List messages = new ArrayList();

    /**
     * Constructs a {@link DecodingException} object with the specified detail
     * message.
     *
     * @param message The detail message.
     */
    public DecodingException(final String message) {

        // Used for leaf failures such as an unexpected end of input; callers add context strings
        // as the exception travels outward.
        super(message);
    }

    /**
     * Constructs a new {@link DecodingException} instance whose detail
     * message is "Decoding error " followed by the given message. The given
     * exception is not retained.
     *
     * @param cause The originating exception (not retained).
     * @param addMsg The detail message appended to the detail message.
     */
    public DecodingException(
            final DecodingException cause, final String addMsg) {

        // The cause is neither chained nor copied, so its context stack and stack trace are lost
        // and only addMsg survives.
        super("Decoding error " + addMsg);
    }

    /**
     * Push a new decoding context onto the decoding context stack.
     *
     * @param msg The context string.
     */
    public final void addContext(final String msg) {

        // Contexts are pushed innermost first, so the last one added is the outermost decoding
        // step.
        messages.add(msg);
    }

    /**
     * Helper routine appending all decoding contexts followed by this
     * exception's detail message  into a buffer.
     *
     * @param buf The buffer into which the information is to be appended.
     */
    private void appendContexts(final StringBuffer buf) {

        // Walks the list backwards so the outermost context prints first, e.g. contexts "field",
        // "record" give "record >> field >> message".
        for (int i = messages.size() - 1; i >= 0; i--) {
            buf.append((String) messages.get(i));
            buf.append(" >> ");
        }

        buf.append(getMessage());
    }

    /*
     * (non-Javadoc).
     *
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {

        final StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName());
        buf.append(": ");
        // Unlike the default toString, the context chain sits between the class name and the
        // detail message.
        appendContexts(buf);

        return buf.toString();
    }

    /**
     * Thrown whenever a decoding operation reaches an unexpected end of the
     * file.
     */
    public static final class UnexpectedEndException extends DecodingException {

        /**
         * Constructs an {@link UnexpectedEndException} object.
         */
        public UnexpectedEndException() {

            super("Unexpected end-of-file encountered");
        }
    }
}
