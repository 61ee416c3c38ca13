package com.melrinia.security.gost;

/**
 * A class holding static empty objects.
 */
public class EmptyHolder {

	/** Method doing nothing. */
	public static void noop() {
		/* noop */
	}

	/** Returns an empty string. */
	public static String emptyString() {
		return "";
	}

}
