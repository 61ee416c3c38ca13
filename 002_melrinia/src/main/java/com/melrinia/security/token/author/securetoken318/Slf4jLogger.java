/*
 * Logger2 backed by an slf4j logger for the given class; each message is written at debug level.
 */
package com.melrinia.security.token.author.securetoken318;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Slf4jLogger implements Logger2 {

	private final Logger logger;

	Slf4jLogger(Class clazz) {
		logger = LoggerFactory.getLogger(clazz);
	}

	@Override
	public final void log(String message) {
		logger.debug(message);
	}
}
