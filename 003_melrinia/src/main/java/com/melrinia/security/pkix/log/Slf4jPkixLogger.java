/*
 * Forwards each PkixLogger call unchanged to an SLF4J Logger named after the given class. It is
 * package-private, so it can be created only from inside this package.
 */
package com.melrinia.security.pkix.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Slf4jPkixLogger implements PkixLogger {

    private final Logger logger;

    Slf4jPkixLogger(Class clazz) {
        // When built through PkixLoggerFactory, this runs only after org.slf4j.LoggerFactory was
        // found.
        logger = LoggerFactory.getLogger(clazz);
    }

    @Override
    public final void debug(String msg) {

        logger.debug(msg);
    }

    @Override
    public final void warn(String msg) {

        logger.warn(msg);
    }

    @Override
    public final void info(String msg) {

        logger.info(msg);
    }

    /**
     * The exception is passed to SLF4J as its throwable argument, so its stack trace is logged
     * with the message.
     */
    @Override
    public final void error(String msg, Exception cause) {

        logger.error(msg, cause);
    }

    @Override
    public final void warn(String msg, Exception cause) {

        logger.warn(msg, cause);
    }

    @Override
    public final void error(String msg) {

        logger.error(msg);
    }

}
