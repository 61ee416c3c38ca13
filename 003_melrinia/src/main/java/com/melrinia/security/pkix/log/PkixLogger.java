/*
 * Logging calls used by the package, served by SLF4J or by a logger that ignores them.
 */
package com.melrinia.security.pkix.log;

public interface PkixLogger {

	void debug(String msg);

	void warn(String msg);
	
	void warn(String msg, Exception cause);

	void info(String msg);

	void error(String msg);

	void error(String msg, Exception cause);

}
