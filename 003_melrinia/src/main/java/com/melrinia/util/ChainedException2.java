package com.melrinia.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Runtime exception that can carry a cause and reports it in its
 * message and stack traces.
 */
public class ChainedException2
    extends java.lang.RuntimeException
{
    /**
     * The cause for the exception
     */
    private java.lang.Throwable cause;

    /**
     * Constructor for the ChainedException2 object
     *
     * @param msg the provided message for this exception
     */
    public ChainedException2(final java.lang.String msg)
    {
        super(msg);
    }

    /**
     * Constructor for the ChainedException2 object
     *
     * @param msg the provided message for this exception
     * @param ce the causal exception
     */
    public ChainedException2(final java.lang.String msg, final java.lang.Throwable ce)
    {
        super(msg);
        // The cause is held here rather than passed to Throwable, so it shows up only through the
        // overrides below.
        cause = ce;
    }

    @Override
    public java.lang.String getMessage()
    {
        // Example: message "load failed" with an IOException("disk full") cause gives "load failed
        // <- java.io.IOException: disk full".
        if(cause != null)
        {
            return super.getMessage() + " <- " + cause.toString();
        }
        else
        {
            return super.getMessage();
        }
    }

    @Override
    public void printStackTrace()
    {
        // With a cause, this exception's own stack frames are not printed: its class name and
        // message go on one line, then the cause's full trace follows.
        if(cause != null)
        {
            java.lang.System.err.print(this.getClass().getName() + ": " + super.getMessage() + " <- ");
            cause.printStackTrace();
        }
        else
        {
            super.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(final PrintStream s)
    {
        if(cause != null)
        {
            // Same layout as printStackTrace(), written to the given stream.
            s.print(this.getClass().getName() + ": " + super.getMessage() + " <- ");
            cause.printStackTrace(s);
        }
        else
        {
            super.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(final PrintWriter w)
    {
        if(cause != null)
        {
            w.print(this.getClass().getName() + ": " + super.getMessage() + " <- ");
            cause.printStackTrace(w);
        }
        else
        {
            super.printStackTrace(w);
        }
    }
}
