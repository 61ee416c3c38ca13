/*
 * Unchecked exception for failures in parsing a selector, with or without a message.
 */
package com.melrinia.util;

public class SelectorParseException extends RuntimeException {
	private static final long serialVersionUID = 5749902477933328542L;

	public SelectorParseException() {
    }

    public SelectorParseException(String message) {
        super(message);
    }
    
}
