package com.melrinia.security.token.iit.crystal1;

/**
 * Thrown by the encoding helpers when a checked condition fails.
 */
public final class AssertionFailure extends RuntimeException {

	public AssertionFailure() {
		super();
	}

	/**
	 * Main constructor for AssertionFailure.
	 * 
	 * @param message
	 *            the supplied detail message for the assertion failure
	 */
	public AssertionFailure(String message) {
		super(message);
	}
}
