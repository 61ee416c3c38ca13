package com.melrinia.security;

/**
 * Callback interface for keyboard random char generation
 */
public interface KeyboardRandomCallback extends RandomCallback {

	/** 
	 * Returns char based on keyboard emulated dialog with user
	 */
	int getChar(int remains, int scancodes, int ascii);
}
