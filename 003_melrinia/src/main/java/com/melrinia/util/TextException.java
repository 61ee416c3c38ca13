/*
 * Unchecked exception that carries an optional message and cause through the four standard
 * RuntimeException constructors.
 */
package com.melrinia.util;

public final class TextException extends RuntimeException {
	public TextException() {}

	public TextException(String message) {
		super(message);
	}

	public TextException(Throwable cause) {
		super(cause);
	}

	public TextException(String message, Throwable cause) {
		super(message, cause);
	}
}
