/*
 * Static helpers: initialize does nothing; getEmptyString returns an empty literal.
 */
package com.melrinia.security.provider;

public class GostHelper {
	public static void initialize() {
		// nothing to do
	}

	public static String getEmptyString() {
		return "";
	}
}
