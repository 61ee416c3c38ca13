/*
 * URL handler for the "mskey" scheme. openConnection returns null for every URL.
 */
package com.melrinia.security.scard;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class MskeyStreamHandler extends URLStreamHandler
{

	@Override
	protected final URLConnection openConnection(URL url) {
		return null;
	}

}
