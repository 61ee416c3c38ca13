/*
 * Picks a Logger2 implementation for each caller. The static block probes once for the SLF4J
 * factory class. createLogger then returns an SLF4J-backed logger when that class was found, and
 * otherwise one that discards every message.
 */
package com.melrinia.security.token.melrinia.integra;

public final class LoggerProvider {

    private static boolean slf4jAvailable = false;

    // Check whether SLF4J is on the class path.
    static {
        try {
            Class.forName("org.slf4j.LoggerFactory");
            slf4jAvailable = true;
        } catch (ClassNotFoundException ex) {
            slf4jAvailable = false;
        }
    }

    static public Logger2 createLogger(Class clz) {
        Logger2 loggerInstance = null;
        if (slf4jAvailable) {
            loggerInstance = new Slf4jLogger(clz);
        } else {
            loggerInstance = new NoOpLogger();
        }

        return loggerInstance;
    }
}
