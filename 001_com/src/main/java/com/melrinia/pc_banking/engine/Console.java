package com.melrinia.pc_banking.engine;

/**
 * The page's "console" object (OfflineWebEngine injects it before any script runs): the page's
 * console output goes to the program log.
 */
public class Console {

    public void log(Object message) {
        Handler.writeLog(String.valueOf(message));
    }

    public void info(Object message) {
        Handler.writeLog(String.valueOf(message));
    }

    public void warn(Object message) {
        Handler.writeLog(String.valueOf(message));
    }

    public void error(Object message) {
        Handler.writeLog(String.valueOf(message));
    }

    public void debug(Object message) {
        Handler.writeDebugLog(String.valueOf(message));
    }
}
