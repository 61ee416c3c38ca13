package com.melrinia.security;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * URL handlers for the key store schemes: an mskey URL only names a token and opens no
 * connection. Other protocols are left to the JVM's default handlers.
 */
final class KeyUrlStreamHandlerFactory implements URLStreamHandlerFactory {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!AbstractKeyStore.MSKEY_STORE.equals(protocol))
            return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return null;
            }
        };
    }
}
