/*
 * An exception that keeps an optional cause in its own field and, when one is set, prints itself
 * on one line followed by the cause's full stack trace instead of its own.
 */
package com.melrinia.ui;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ChainedException2 extends Exception {

    /**
     * Held here rather than passed to Exception, so getCause stays null and the standard chain is
     * empty.
     */
    private Throwable cause;

    public ChainedException2(String message) {
        this(message, null);
    }
    
    public ChainedException2(Throwable cause) {
        // Throws NullPointerException for a null cause, since its message is read first.
        this(cause.getMessage(), cause);
    }

    public ChainedException2(String m, Throwable c) {
        super(m);
        cause = c;
    }

    @Override
    public String getMessage() {
        if (cause == null) {
            return super.getMessage();
        } else {
            return super.getMessage();
        }
    }

    @Override
    public void printStackTrace(PrintStream ps) {
        if (cause == null) {
            super.printStackTrace(ps);
        } else {
            // Locks the stream so the two prints are not interleaved with other writers that
            // synchronize on it.
            synchronized (ps) {
                ps.println(this);
                cause.printStackTrace(ps);
            }
        }
    }

    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        if (cause == null) {
            super.printStackTrace(pw);
        } else {
            synchronized (pw) {
                pw.println(this);
                cause.printStackTrace(pw);
            }
        }
    }
}
