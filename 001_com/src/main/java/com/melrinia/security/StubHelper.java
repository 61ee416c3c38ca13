package com.melrinia.security;

/**
 * Provides the same find() signature as ClasspathProbe but performs no checks.
 */
public class StubHelper {
	// No-op initialization routine
	public static void init() {}

	// Always returns an empty string
	public static String find() { return ""; }

}
