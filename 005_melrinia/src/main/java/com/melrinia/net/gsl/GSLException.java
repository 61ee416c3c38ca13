package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The class GSLException is an {@link IOException}
 * that can wrap another {@link Throwable} as its cause.
 */
public class GSLException extends IOException {
	
	/**
	 * Kept here and not passed to the superclass, so getCause() does not return it; use
	 * getWrappedCause().
	 */
	private Throwable cause;		
	
	/**
	 * Constructs an <code>GSLException</code> with
	 * no detail message.
	 */
    public GSLException() {
    	super();
    }
		
	/**
	 * Constructs an <code>GSLException</code> with
	 * the specified detail message.
	 * @param message
	 *          the detail message
	 */
    public GSLException(String message) {
        super(message);
    }
    
	/**
	 * Constructs an <code>GSLException</code> with
	 * the specified detail message and cause.
	 * @param message
	 *          the detail message
	 * @param cause
	 *          wrapped {@link Throwable} instance 
	 */
    public GSLException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
    
	/**
	 * Constructs an <code>GSLException</code> with
	 * the specified cause.
	 * @param cause
	 *          wrapped {@link Throwable} instance 
	 */
    public GSLException(Throwable cause) {
        // Throws NullPointerException when cause is null, because the message is read from it
        // first.
        super(cause.getLocalizedMessage());
        this.cause = cause;
    }

	/**
	 * Returns wrapped {@link Throwable} instance
	 * or <code>null</code> if no instance wrapped
	 * @return wrapped throwable
	 */
    public Throwable getWrappedCause() {
    	return cause;
    }
    
	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace()
	 */
	@Override
	public void printStackTrace() {
        // Prints to standard output, not standard error as Throwable does by default.
        printStackTrace(System.out);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	@Override
	public void printStackTrace(PrintStream ps) {
		// When a cause is present, only the cause's trace is printed after this class's name, so
		// this exception's own stack is left out.
		synchronized (ps) {
			if(cause != null) {
				ps.print("com.melrinia.net.gsl.GSLException: ");
				cause.printStackTrace(ps);
			} else {
				super.printStackTrace(ps);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#printStackTrace(PrintWriter s)
	 */
	@Override
	public void printStackTrace(PrintWriter pw) {
		// Same output as the PrintStream overload, written to a writer.
		synchronized (pw) {
			if(cause != null) {
				pw.print("com.melrinia.net.gsl.GSLException: ");
				cause.printStackTrace(pw);
			} else {
				super.printStackTrace(pw);
			}
		}
	}
}
