/*
 * Unchecked exception that keeps an optional cause in its own field. When a cause is set,
 * getMessage and all three stack-trace printers add it after " <- ", and the printers then show
 * the cause's trace.
 */
package com.melrinia.ui;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ChainedRuntimeException extends RuntimeException {

	/**
	 * super(message) leaves Throwable's built-in cause unset, so only these overrides read this
	 * field.
	 */
	private Throwable cause;

	ChainedRuntimeException(String message) {
		super(message);
	}

	ChainedRuntimeException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	@Override
	public String getMessage() {
		if (cause != null)
			return super.getMessage() + " <- " + cause.toString();
		return super.getMessage();
	}

	@Override
	public void printStackTrace() {
		if (cause != null) {
			// With a cause, this exception's own frames are not printed; only the header line and
			// the cause's full trace appear.
			System.err.print(getClass().getName() + ": " + super.getMessage()
					+ " <- ");
			cause.printStackTrace();
		} else
			super.printStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream s) {
		if (cause != null) {
			s.print(getClass().getName() + ": " + super.getMessage() + " <- ");
			cause.printStackTrace(s);
		} else
			super.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter w) {
		if (cause != null) {
			w.print(getClass().getName() + ": " + super.getMessage() + " <- ");
			cause.printStackTrace(w);
		} else
			super.printStackTrace(w);
	}

}
