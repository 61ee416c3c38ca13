/*
 * Picks a Logger2 per class: if org.slf4j.LoggerFactory loads during class initialization,
 * getLogger returns an Slf4jLogger, otherwise a NoOpLogger.
 */
package com.melrinia.security.token.author.securetoken318;

public final class LoggerProvider {
	private static boolean slf4jAvailable = false;

	static {
		// check, whether slf4j is in classpath
		boolean slf4j = false;
		try {
			// The class is loaded by name, so this class still works when slf4j is absent.
			Class.forName("org.slf4j.LoggerFactory");
			slf4j = true;
		} catch (ClassNotFoundException e) {
			slf4jAvailable = false;
		}
		slf4jAvailable = slf4j;
	}

	public LoggerProvider() {
		// empty constructor
	}

	public static Logger2 getLogger(Class clazz) {
		if (slf4jAvailable) {
			return new Slf4jLogger(clazz);
		}
		return new NoOpLogger();
	}
}
