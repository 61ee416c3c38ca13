/*
 * Base class that gives each subclass an SLF4J logger named after the class passed in, with info
 * and warning helpers.
 */
package com.melrinia.security.file.iit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loggable {
    protected Loggable(Class clazz) {
        logger = LoggerFactory.getLogger(clazz);
    }

    protected final void logInfo(String message) {
        logger.info(message);
    }

    protected final void logWarning(String message) {
        logger.warn(message);
    }

    private final Logger logger;
}
