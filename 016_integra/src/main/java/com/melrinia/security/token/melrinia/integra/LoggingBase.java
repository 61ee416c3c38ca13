/*
 * Gives subclasses debug and warn helpers that forward to a logger created for the class passed
 * in.
 */
package com.melrinia.security.token.melrinia.integra;

public class LoggingBase {
    private final Logger2 logger;

    protected LoggingBase(Class clz) {
        logger = LoggerProvider.createLogger(clz);
    }

    protected final void debug(String str) {
        logger.debug(str);
    }

    protected final void warn(String str) {
        logger.warn(str);
    }
}
