/*
 * Three quirks modes; parse needs the exact constant name, cloneValues returns a fresh array.
 */
package com.melrinia.util;

public enum QuirksMode {
    noQuirks, 
    quirks, 
    limitedQuirks;

    public static QuirksMode[] cloneValues() {
		return QuirksMode.values().clone();
	}

    public static QuirksMode parse(String mode) {
		return Enum.valueOf(QuirksMode.class, mode);
	}
}
