/*
 * Minimal logging contract that LoggerProvider hands out to codec classes.
 */
package com.melrinia.security.token.melrinia.integra;

public interface Logger2 {
    void debug(String str);
    void warn(String str);
    void warnWithCause(String str, Exception ex);
}
