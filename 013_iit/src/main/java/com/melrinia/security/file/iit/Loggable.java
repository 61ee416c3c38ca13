package com.melrinia.security.file.iit;

/**
 * Base class giving subclasses a logger named after the class they pass in.
 */
public class Loggable {
    protected Loggable(Class clazz) {
        logger = MessageLogFactory.getLogger(clazz);
    }

    protected final void logInfo(String message) {
        logger.info(message);
    }

    protected final void logWarning(String message) {
        logger.warn(message);
    }

    private final MessageLog logger;
}
