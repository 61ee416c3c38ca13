package com.melrinia.security.gost;

/**
 * Holds only static helpers, and initialize performs no work.
 */
public class GostHelper {
	public static void initialize() {
		// nothing to do
	}

	public static String getEmptyString() {
		return "";
	}
}
