/*
 * Holds, in static fields, a JsBridge and a user-agent string set elsewhere. getInstance fails
 * with IllegalStateException until setInstance has stored a non-null bridge. The user agent may
 * stay null.
 */
package com.melrinia.pc_banking.engine;

/**
 * Оболочка для доступа к JsBridge, который проинициализирован в другом участке кода JVM.
 */

public class JsBridgeProxy {
	private static JsBridge instance;
	private static String userAgent;
	
	private JsBridgeProxy(){}
	
	public static void setInstance(JsBridge bridge) {
		instance = bridge;
	}
	
	public static JsBridge getInstance() {
		if (instance == null) {
			throw new IllegalStateException("JsBridgeProxy еще не проинициализирован");
		}
		return instance;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(String userAgent) {
		JsBridgeProxy.userAgent = userAgent;
	}

}
