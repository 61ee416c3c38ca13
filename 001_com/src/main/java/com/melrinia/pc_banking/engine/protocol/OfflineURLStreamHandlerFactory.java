/*
 * Chooses stream handlers by protocol name: offline URLs get the offline handler, data URLs get
 * the WebKit data handler, and any other protocol gets null so the JVM falls back to its built-in
 * handler.
 */
package com.melrinia.pc_banking.engine.protocol;

import com.sun.webkit.network.data.Handler;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * URLStreamHandlerFactory для обработки ссылок вида offline://host/path.
 */
public class OfflineURLStreamHandlerFactory implements URLStreamHandlerFactory {

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("offline".equals(protocol)) {
            return new OfflineURLStreamHandler();
        }
        if ("data".equals(protocol)) {
            return new Handler();
        }
        return null;
	}
}
