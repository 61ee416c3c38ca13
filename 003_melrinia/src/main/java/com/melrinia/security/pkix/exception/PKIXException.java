/*
 * Base checked exception for the package, whose message comes from plain text or from an error
 * code translated by getMessage(int). Callers may stack context strings with append, and toString
 * prints them newest first, joined by " >> ", ahead of the message. A private copy of the cause is
 * kept only by the (message, cause) constructor; when present it changes both toString and
 * printStackTrace.
 */
package com.melrinia.security.pkix.exception;

import java.util.ArrayList;
import java.util.List;

public class PKIXException extends Exception {

    /** Код ошибки, используется для формирования сообщений об ошибках */
    public static final int INCORRECT_ENCODING_ASN1 = 1;
    public static final int INCORRECT_DECODING_ASN1 = 2;
    private final List messages = new ArrayList();
    /**
     * Set only in the (String, Throwable) constructor; the (Throwable) and (int, Throwable) forms
     * give the cause to Exception but leave this null.
     */
    private Throwable cause;

    /**
     * Добавляет в список строку с сообщением. При выводе последние
     * добавленные сообщения идут первыми.
     * 
     * @param msg
     *            сообщение
     */
    public void append(String msg) {
        messages.add(msg);
    }

    public PKIXException() {
        /* Empty */
    }

    public PKIXException(int errorCode) {
        super(getMessage(errorCode));
    }

    public PKIXException(int errorCode, Throwable cause) {
        super(getMessage(errorCode), cause);
    }

    public PKIXException(String message, Throwable cause) {
        super(message, cause);
        this.cause = cause;
    }

    public PKIXException(String message) {
        super(message);
    }

    public PKIXException(Throwable cause) {
        super(cause);
    }

    /**
     * With a stored cause, only the cause's stack trace is printed, not this exception's.
     */
    public void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            cause.printStackTrace();
        }
    }

    private void appendMessages(StringBuffer buffer) {
        // Walks the list backwards: after append("a") then append("b") with message "m", the text
        // becomes "b >> a >> m".
        for (int size = messages.size(), i = size - 1; i >= 0; i--) {
            buffer.append((String) messages.get(i));
            buffer.append(" >> ");
        }
        buffer.append(getMessage());
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append(": ");
        appendMessages(buffer);
        if (cause != null) {
            buffer.append(new StringBuilder(" -> ").append(cause.getClass().getName()).toString());
            buffer.append(cause.toString());
        }
        return buffer.toString();
    }

    /**
     * Codes 1 and 2 match the constants above; any other code yields the unknown-error text.
     */
    public static String getMessage(int errorCode) {
        switch (errorCode) {
            case 1: {
                return "Ошибка кодирования объекта в ASN1 структуру.";
            }
            case 2: {
                return "Ошибка декодирования ASN1 структуры.";
            }
            default: {
                return "Неизвестная ошибка.";
            }
        }
    }
}
