/*
 * Implements the print library's exception factory by wrapping the message, the cause, or both in
 * a plain unchecked RuntimeException.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.document.IExceptionService;

public class ExceptionService implements IExceptionService {
    @Override
    public RuntimeException createException(String message) {
        return new RuntimeException(message);
    }

    @Override
    public RuntimeException createException(Throwable e) {
        return new RuntimeException(e);
    }

    @Override
    public RuntimeException createException(String message, Throwable e) {
        return new RuntimeException(message, e);
    }
}
