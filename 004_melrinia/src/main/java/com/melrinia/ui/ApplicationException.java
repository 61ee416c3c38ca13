/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.melrinia.ui;

public class ApplicationException extends RuntimeException {
    public ApplicationException(String message) {
        super(message);
    }
}
