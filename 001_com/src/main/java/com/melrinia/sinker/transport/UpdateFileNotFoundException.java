/*
 * Checked exception that carries only a message text, with no underlying cause attached.
 */
package com.melrinia.sinker.transport;

public class UpdateFileNotFoundException extends Exception {
	public UpdateFileNotFoundException(String message) {
		super(message);
	}
}
