/*
 * Error sink; the builder reports classes it cannot instantiate.
 */
package com.melrinia.ibank.print.document;

public interface ILogService {

    void logError(String message, Throwable e);
}
