/*
 * Opens an OfflineURLConnection for each offline URL; opening does no I/O, and content is read
 * only when the connection's stream is requested.
 */
package com.melrinia.pc_banking.engine.protocol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Позволяет обрабатывать ресурсы оффлайн-ссылок вида offline://host/path.
 */
public class OfflineURLStreamHandler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new OfflineURLConnection(u);
	}
}
