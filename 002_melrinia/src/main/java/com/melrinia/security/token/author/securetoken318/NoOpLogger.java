/*
 * Logger2 that discards every message; it is used when slf4j is not on the classpath.
 */
package com.melrinia.security.token.author.securetoken318;

public final class NoOpLogger implements Logger2 {

	@Override
	public final void log(String message) {
		// empty method
	}
}
