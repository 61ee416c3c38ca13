/*
 * Forwards each Logger2 call to an SLF4J logger named after the given class. LoggerProvider
 * creates it only after finding the SLF4J factory class on the class path.
 */
package com.melrinia.security.token.melrinia.integra;

import org.slf4j.LoggerFactory;

final class Slf4jLogger implements Logger2 {

    private final org.slf4j.Logger slf4jLogger;

    Slf4jLogger(Class clz)
    {
        slf4jLogger = LoggerFactory.getLogger(clz);
    }

    @Override
    public final void debug(String str)
    {
       slf4jLogger.debug(str);
    }

    @Override
    public final void warn(String str)
    {
        slf4jLogger.warn(str);
    }

    @Override
    public final void warnWithCause(String str, Exception ex)
    {
        slf4jLogger.warn(str, ex);
    }
}
