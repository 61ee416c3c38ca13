/*
 * Checked IOException subtype that can hold a wrapped throwable in its own field and prints that
 * throwable's trace in place of its own.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class BaseException
extends IOException {
    protected Throwable cause;

    public BaseException() {
    }

    public BaseException(String string) {
        super(string);
    }

    /**
     * Only the message reaches the superclass, so the wrapped throwable lives in the cause field,
     * read through getWrappedCause.
     */
    public BaseException(String string, Throwable throwable) {
        super(string);
        this.cause = throwable;
    }

    public BaseException(Throwable throwable) {
        super(throwable.getLocalizedMessage());
        this.cause = throwable;
    }

    public Throwable getWrappedCause() {
        return this.cause;
    }

    @Override
    public void printStackTrace() {
        // Writes to standard output rather than standard error.
        this.printStackTrace(System.out);
    }

    @Override
    public void printStackTrace(PrintStream printStream) {
        synchronized (printStream) {
            // With a wrapped cause, prints this class name as a prefix and then the cause's trace,
            // so this exception's own frames are not shown.
            if (this.cause != null) {
                printStream.print(this.getClass().getName() + ": ");
                this.cause.printStackTrace(printStream);
            } else {
                super.printStackTrace(printStream);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter printWriter) {
        synchronized (printWriter) {
            if (this.cause != null) {
                printWriter.print(this.getClass().getName() + ": ");
                this.cause.printStackTrace(printWriter);
            } else {
                super.printStackTrace(printWriter);
            }
        }
    }
}
