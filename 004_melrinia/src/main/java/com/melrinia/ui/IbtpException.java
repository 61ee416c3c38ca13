package com.melrinia.ui;

/**
 * The server answered with IBTP code 3: the request was refused (its message says why).
 */
public class IbtpException extends RuntimeException {

    private int errorCode;

    public IbtpException(String message) {
        super(message);
    }

    /**
     * errorCode: 1 - the server refused the request, 0 - the user cancelled it.
     */
    public IbtpException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessageText() {
        return getMessage();
    }
}
