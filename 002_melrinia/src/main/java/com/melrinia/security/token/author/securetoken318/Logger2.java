package com.melrinia.security.token.author.securetoken318;

/**
 * One-method logging sink; LoggerProvider returns either an slf4j-backed or a no-op
 * implementation.
 */
public interface Logger2 {
	void log(String message);
}
