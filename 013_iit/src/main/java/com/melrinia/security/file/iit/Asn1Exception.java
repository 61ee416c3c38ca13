/*
 * Checked exception base for ASN.1 encoding and decoding failures, whose message comes from a
 * numeric code or is given directly. Only the message-and-cause constructor stores the cause in
 * this class's own field. That field alone switches printStackTrace and toString over to the
 * cause. toString also writes any context-stack entries, newest first, before the message.
 */
package com.melrinia.security.file.iit;

import java.util.ArrayList;
import java.util.List;

public class Asn1Exception extends Exception {
    // Maps an error code to its message.
    private static String messageFor(int i) {
        String s;
        // Code 1 gives the encoding-failure text and 2 the decoding-failure text; every other
        // value, including 0 and negatives, gets the unknown-error text.
        switch (i) {
            default:
                s = "Неизвестная ошибка.";
                break;

            case 1:
                s = "Ошибка кодирования объекта в ASN1 структуру.";
                break;

            case 2:
                s = "Ошибка декодирования ASN1 структуры.";
                break;
        }

        return s;
    }

    public Asn1Exception(int nAsn1Error, Throwable throwable) {
        super(messageFor(nAsn1Error), throwable);
    }

    public Asn1Exception(String s, Throwable exception) {
        super(s, exception);
        // Only this constructor fills the field that printStackTrace and toString consult; the
        // other constructors leave it null.
        throwable=exception;
    }

    public Asn1Exception(String s) {
        super(s);
    }

    public Asn1Exception() {
    }

    public Asn1Exception(Throwable throwable) {
        super(throwable);
    }

    @Override
    public void printStackTrace() {
        // With a stored cause, only the cause's trace is printed, not this exception's own frames.
        if (throwable == null) {
            super.printStackTrace();
        }
        else {
            throwable.printStackTrace();
        }
    }

    private void appendContext(StringBuffer output) {
        // Walks from the last entry to the first, so entries ["a", "b"] give "b >> a >> " ahead of
        // the message.
        for (int index = contextStack.size() - 1; index >= 0; index -= 1) {
            output.append((String) contextStack.get(index));
            output.append(" >> ");
        }
        output.append(getMessage());
    }

    @Override
    public String toString() {
        StringBuffer output;
        (output = new StringBuffer()).append(getClass().getName());
        output.append(": ");
        appendContext(output);
        if (throwable != null) {
            output.append(" -> ");
            output.append(throwable.getClass().getName());
            // The cause's class name is written, then its toString text follows directly, with no
            // separator.
            output.append(throwable.toString());
        }

        return output.toString();
    }

    /**
     * Raw list; appendContext casts each entry to String.
     */
    private final List contextStack = new ArrayList<String>();

    private Throwable throwable;
}
