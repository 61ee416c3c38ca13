package com.melrinia.ui;

/**
 * An error found on the client side, shown like a server error with its code.
 */
public class ErrorMessage extends ServiceException {

    public ErrorMessage(int code, String message) {
        super(code, message);
    }
}
