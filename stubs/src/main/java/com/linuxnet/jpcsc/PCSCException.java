// Stand-in for jpcsc (see PCSC): a failed PC/SC call.
package com.linuxnet.jpcsc;

public class PCSCException extends RuntimeException {

    public PCSCException(String message, Throwable cause) {
        super(message, cause);
    }
}
