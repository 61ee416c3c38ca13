package com.melrinia.security.pkix.log;

/**
 * Fallback used when SLF4J is missing: every call is discarded, so nothing is logged at any level.
 */
public class NullPkixLogger implements PkixLogger {

    @Override
    public void debug(String msg) {

        // Do nothing
    }

    @Override
    public void warn(String msg) {
        // Do nothing
    }

    @Override
    public void info(String msg) {
        // Do nothing
    }

    @Override
    public void error(String msg, Exception cause) {
        // Do nothing
    }

    @Override
    public void warn(String msg, Exception cause) {
        // Do nothing
    }

    @Override
    public void error(String msg) {
        // Do nothing
    }

}
