/*
 * URLStreamHandlerFactory that supplies MskeyStreamHandler for "mskey". When a com.opera package
 * is visible, it also loads handler classes by name for http, https and ftp. Every other case
 * returns null, which tells java.net.URL to use its default handler.
 */
package com.melrinia.security.scard;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

final class MskeyStreamHandlerFactory implements URLStreamHandlerFactory
{
	private boolean operaAvailable;

	private MskeyStreamHandlerFactory() {
		try {
			// Package.getPackage sees only packages already defined for this class loader. Any
			// exception leaves the flag false.
			operaAvailable = Package.getPackage("com.opera") != null;
		} catch (Exception e) {
		}
	}

	// package-visible entry point; the argument is not used
	MskeyStreamHandlerFactory(byte marker) {
		this();
	}

	@Override
	public final URLStreamHandler createURLStreamHandler(String protocol) {
		// Protocol names are compared exactly, so "MSKEY" is not matched. A null protocol throws
		// NullPointerException.
		if (protocol.equals("mskey")) {
			return new MskeyStreamHandler();
		} else if (operaAvailable) {
			try {
				if (protocol.equals("http")) {
					// If loading or instantiating the class fails, the stack trace is printed and
					// the method falls through to return null.
					return (URLStreamHandler)
							Class.forName("com.opera.HttpStreamHandler").newInstance();
				} else if (protocol.equals("https")) {
					return (URLStreamHandler)
							Class.forName("com.opera.HttpsStreamHandler").newInstance();
				} else if (protocol.equals("ftp")) {
					return (URLStreamHandler)
							Class.forName("com.opera.FtpStreamHandler").newInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
