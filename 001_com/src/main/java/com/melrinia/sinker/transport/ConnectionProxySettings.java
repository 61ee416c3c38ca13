package com.melrinia.sinker.transport;

import java.util.Properties;

/**
 * Proxy through which the bank server is reached: host and port, with an optional login and
 * password.
 */
public class ConnectionProxySettings {

	private final String proxyHost;
	private final int proxyPort;
	private final String proxyLogin;
	private final char[] proxyPassword;

	public ConnectionProxySettings(String proxyHost, int proxyPort, String proxyLogin, char[] proxyPassword) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyLogin = proxyLogin;
		this.proxyPassword = proxyPassword;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyLogin() {
		return proxyLogin;
	}

	public char[] getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * The same proxy with another password.
	 */
	ConnectionProxySettings changeProxySettings(String proxyPass) {
		return new ConnectionProxySettings(proxyHost, proxyPort, proxyLogin,
				proxyPass != null ? proxyPass.toCharArray() : null);
	}

	/**
	 * The settings under the names ConnectionSettings.load reads them from; an absent login or
	 * password is left out.
	 */
	public Properties getAsProperties() {
		Properties props = new Properties();
		props.setProperty("USE_PROXY", "true");
		props.setProperty("PROXY_HOST", proxyHost);
		props.setProperty("PROXY_PORT", String.valueOf(proxyPort));
		if (proxyLogin != null)
			props.setProperty("PROXY_LOGIN", proxyLogin);
		if (proxyPassword != null)
			props.setProperty("PROXY_PASS", new String(proxyPassword));
		return props;
	}
}
