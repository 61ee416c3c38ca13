package com.melrinia.security.token.melrinia.integra;

/**
 * Runtime exception class to throw when smart card error is thrown.
 */


public final class TokenRuntimeException extends RuntimeException
{
	// ------------------------------------------------------------------
	/** Constructor that just calls exception constructor.
	 * 
	 */

	public TokenRuntimeException() {
		// Carries no message or cause.
		super();
	}
	
	// ------------------------------------------------------------------
	/** Constructor that just calls exception constructor.
	 * 
	 */

	public TokenRuntimeException(String	exceptionMessage) {
		// The message is passed unchanged to RuntimeException.
		super(exceptionMessage);
	}
}
