/*
 * Decides once, when the class loads, whether SLF4J's LoggerFactory is on the classpath, then
 * hands out SLF4J-backed or silent loggers.
 */
package com.melrinia.security.pkix.log;

public final class PkixLoggerFactory {

	private static boolean loggingAvailable = false;

	static {
		try {

			// Only loading the class is tested; its absence just switches to the silent logger.
			Class.forName("org.slf4j.LoggerFactory");
			loggingAvailable = true;

		} catch (ClassNotFoundException e) {
			loggingAvailable = false;
		}

	}

	private PkixLoggerFactory() {
	}

	public static PkixLogger getLogger(Class clazz) {

		if (loggingAvailable) {
			return new Slf4jPkixLogger(clazz);
		}

		// Each call returns a new instance.
		return new NullPkixLogger();

	}

}
