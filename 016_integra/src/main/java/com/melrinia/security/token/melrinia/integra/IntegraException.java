package com.melrinia.security.token.melrinia.integra;

import java.util.ArrayList;
import java.util.List;

/**
 * Base exception class.
 *
 */

@SuppressWarnings("serial")
public class IntegraException extends Exception {

    /**
     * Constructor.
     */
    public IntegraException() {
    }

    /**
     * Constructor with parameter.
     *
     * @param txt  error text
     */
    public IntegraException(final String txt) {
        // The cause field stays null, so toString adds no cause part.
        super(txt);
    }

    /**
     * Constructor with parameter.
     *
     * @param txt    error text
     * @param cause  error trigger
     */
    public IntegraException(final String txt, final Throwable cause) {
        super(txt, cause);
        // Kept apart from Throwable's own cause; only the text-and-cause constructor sets it.
        this.cause = cause;
    }

    /**
     * Constructor with parameter.
     *
     * @param cause  error trigger
     */
    public IntegraException(final Throwable cause) {
        // The private cause field stays null here, so printStackTrace prints this exception's own
        // trace.
        super(cause);
    }

    /**
     * Constructor with parameter. The message does not depend on the error code.
     *
     * @param cause  error trigger
     * @param errorCode  error code
     */
    public IntegraException(final int errorCode, final Throwable cause) {
        // Always uses code 2, the decoding text, whatever errorCode is passed.
        super(getText(2), cause);
    }

    /**
     * The cause of the error.
     */
    private Throwable cause;

    /**
     * Context related to the message.
     */
    private final List contextStack = new ArrayList();

    /**
     * Prints error stack trace, {@inheritDoc}.
     */
    @Override
    public void printStackTrace() {
        // If a cause was stored, only the cause's trace is printed and this exception's own trace
        // is dropped.
        if (cause == null) {
            super.printStackTrace();
        } else {
            cause.printStackTrace();
        }
    }

    /**
     * Appends the context entries and the error text.
     *
     * @param context  exception context
     */
    private void appendMessages(final StringBuffer context) {
        // Walks from the last entry to the first, so the most recently pushed context comes first;
        // each entry must be a String or the cast throws.
        for (int n = contextStack.size() - 1; n >= 0; n--) {
            context.append((String) contextStack.get(n));
            context.append(" >> ");
        }

        // A null message is appended as "null".
        context.append(getMessage());
    }

    /**
     * Returns a string representation of the object, {@inheritDoc}.
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getName());
        buffer.append(": ");
        appendMessages(buffer);
        // The cause's class name comes right before cause.toString(), which usually starts with
        // the class name too, so the name shows twice.
        if (cause != null) {
            buffer.append(" -> ");
            buffer.append(cause.getClass().getName());
            buffer.append(cause.toString());
        }
        return buffer.toString();
    }

    /**
     * Returns an error text, referenced to error code.
     *
     * @param errorCode  error code
     * @return  error text
     */
    private static String getText(final int errorCode) {
        String txt;
        // Codes other than 1 and 2 give the unknown-error text.
        switch(errorCode) {
            case 1:
              txt = "Ошибка кодирования объекта в ASN1 структуру.";
              break;
            case 2:
              txt = "Ошибка декодирования ASN1 структуры.";
              break;
            default:
              txt = "Неизвестная ошибка.";
        }
        return txt;
    }
}
