/*
 * Base for classes that log through the PkixLogger the factory picks for their class; the
 * protected helpers forward each call unchanged.
 */
package com.melrinia.security.pkix.log;

public class PkixBaseLogger {

	private final PkixLogger logger;

	protected PkixBaseLogger(Class clazz) {
		logger = PkixLoggerFactory.getLogger(clazz);
	}

	protected void debug(String msg) {
		logger.debug(msg);
	}

	protected void warn(String msg) {
		logger.warn(msg);
	}

	protected void info(String msg) {
		logger.info(msg);
	}

	protected void error(String msg, Exception cause) {
		logger.error(msg, cause);
	}

}
