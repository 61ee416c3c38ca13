/*
 * A URL stream handler that never opens a connection: openConnection returns null for any URL it
 * is given.
 */
package com.melrinia.security.scard;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Обработчик URL, не открывающий соединений.
 */
final class NullStreamHandler extends URLStreamHandler {

    @Override
    protected final URLConnection openConnection(final URL u) {
        return null;
    }

}
