package com.melrinia.ui;

/**
 * The server answered with IBTP code 3: the request was refused (its message says why).
 */
public class IbtpException extends RuntimeException {

    public IbtpException(String message) {
        super(message);
    }
}
