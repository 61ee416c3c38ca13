/*
 * A runtime exception that keeps an optional cause in its own field. When a cause is present, both
 * the message and every printStackTrace variant append it after " <- ".
 */
package com.melrinia.ui;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ChainedRuntimeException2 extends RuntimeException {
    private Throwable cause;

    public ChainedRuntimeException2(String msg) {
        super(msg);
    }

    public ChainedRuntimeException2(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    public String getMessage() {
        if (cause != null)
            return super.getMessage() + " <- " + cause.toString();
        else
            return super.getMessage();
    }

    public void printStackTrace() {
        if (cause != null) {
            // With a cause, only the class name and this exception's own message are printed
            // before the cause's trace, so this exception's own frames are not printed.
            System.err.print(getClass().getName() + ": " + super.getMessage() + " <- ");
            cause.printStackTrace();
        } else
            super.printStackTrace();
    }

    public void printStackTrace(PrintStream ps) {
        if (cause != null) {
            ps.print(getClass().getName() + ": " + super.getMessage() + " <- ");
            cause.printStackTrace(ps);
        } else
            super.printStackTrace(ps);
    }

    public void printStackTrace(PrintWriter pw) {
        if (cause != null) {
            pw.print(getClass().getName() + ": " + super.getMessage() + " <- ");
            cause.printStackTrace(pw);
        } else
            super.printStackTrace(pw);
    }

}
