package com.melrinia.security.token.author.securetoken318;

/**
 * Base of the objects that log what they are built from, through the logger of their class.
 */
public abstract class LoggingObject {
	private final Logger2 logger;

	protected LoggingObject(Class clazz) {
		this.logger = LoggerProvider.getLogger(clazz);
	}

	protected final void log(String message) {
		logger.log(message);
	}
}
