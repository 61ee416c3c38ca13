/*
 * Loads the bank server connection parameters from the common transport settings that
 * Handler.getIbankDao() returns, checks them, and keeps them in an immutable object. load() reads
 * the values by fixed keys and fails with a message prefixed by a common error text when a
 * required value is missing or a port is not an integer. Proxy settings are built only when the
 * USE_PROXY key is present. The two change methods return modified copies instead of mutating the
 * instance.
 */
package com.melrinia.sinker.transport;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.util.Utils;

import java.net.InetAddress;
import java.util.Map;

public class ConnectionSettings {

	private final String host;
	private final int port;
	private final String rsaModulus;
	private final String rsaPublicExponent;
	private final ConnectionProxySettings proxySettings;
	/**
	 * The local host address is passed through Utils.bytesToHex; it is empty when the address
	 * cannot be obtained.
	 */
	private final String localIp;

	private ConnectionSettings(String host, int port, String rsaModulus,
			String rsaPublicExponent, ConnectionProxySettings proxySettings,
			String localIp) {
		this.host = host;
		this.port = port;
		this.rsaModulus = rsaModulus;
		this.rsaPublicExponent = rsaPublicExponent;
		this.proxySettings = proxySettings;
		this.localIp = localIp;
	}

	public String getHost() {
		return host;
	}

	int getPort() {
		return port;
	}

	String getRsaModulus() {
		return rsaModulus;
	}

	String getRsaPublicExponent() {
		return rsaPublicExponent;
	}

	boolean hasProxySettings() {
		return (proxySettings != null);
	}

	ConnectionProxySettings getProxySettings() {
		return proxySettings;
	}

	String getLocalIp() {
		return localIp;
	}

	/**
	 * Precondition: proxy settings must exist (check hasProxySettings first), otherwise the call
	 * on the null proxySettings throws NullPointerException; every other field is carried over
	 * unchanged.
	 */
	ConnectionSettings changeProxySettings(String proxyPass) {
		return new ConnectionSettings(this.host, this.port, this.rsaModulus,
				this.rsaPublicExponent,
				this.proxySettings.changeProxySettings(proxyPass), this.localIp);
	}

	/**
	 * The given value replaces the host, and every other field, including the proxy settings, is
	 * copied as is.
	 */
	ConnectionSettings changeSettings(String tokenSerialNumber) {
		return new ConnectionSettings(tokenSerialNumber, this.port,
				this.rsaModulus, this.rsaPublicExponent, this.proxySettings,
				this.localIp);
	}

	public static ConnectionSettings load() throws Exception {
		final Map<String, String> svrrules = Handler.getIbankDao()
				.loadCommonTransportSettings();

		final String host = validateStringValue(svrrules.get("HOST"),
				"Не указан IP-адрес банковского сервера");

		final int port = validateIntValue(svrrules.get("PORT"),
				"Не указан порт банковского сервера",
				"Порт банковского сервера задан в неверном формате");

		final String rsaModulus = validateStringValue(
				svrrules.get("RSAMODULUS"),
				"Невозможно получить открытый ключ банковского сервера");

		final String rsaPublicExponent = validateStringValue(
				svrrules.get("RSAPUBLICEXPONENT"),
				"Невозможно получить открытый ключ банковского сервера");

		// Stays null unless the USE_PROXY key is present; only the key's presence is tested, so
		// any value, even an empty one, enables the proxy.
		ConnectionProxySettings proxySettings = null;

		if (svrrules.get("USE_PROXY") != null) {
			final String proxyHost = validateStringValue(
					svrrules.get("PROXY_HOST"),
					"Не указан IP-адрес прокси-сервера");

			final int proxyPort = validateIntValue(
					svrrules.get("PROXY_PORT"),
					"Не указан порт прокси-сервера",
					"Порт прокси-сервера задан в неверном формате");

			// Login and password are optional and may stay null; a present password is handed over
			// as a char array.
			final String proxyLogin = svrrules.get("PROXY_LOGIN");
			final char[] proxyPass = svrrules.get("PROXY_PASS") != null ? svrrules
					.get("PROXY_PASS").toCharArray() : null;

			proxySettings = new ConnectionProxySettings(proxyHost, proxyPort,
					proxyLogin, proxyPass);

		}

		return new ConnectionSettings(host, port, rsaModulus,
				rsaPublicExponent, proxySettings, ConnectionSettings.getFormattedLocalIp());
	}

	private static String validateStringValue(final String value, final String message) throws Exception {
		validateValue(value, message, null);
		return value;
	}

	/**
	 * Integer.valueOf is reached only after validateValue has confirmed the text parses, so for
	 * example "443" gives 443, while "44a" fails earlier with the format message.
	 */
	private static int validateIntValue(final String value, final String message, final String exceptionMessage) throws Exception {
		validateValue(value, message, exceptionMessage);
		return Integer.valueOf(value);
	}
	
	/**
	 * A null value always fails with the "missing" message. The integer check runs only when a
	 * format message is given, and the NumberFormatException is kept as the cause.
	 */
	private static void validateValue(final String value, final String message, final String exceptionMessage) throws Exception {
		if (value == null) {
			throw new Exception("Ошибка подключения к банковскому серверу: " + message);
		} else if (exceptionMessage != null) {
			try {
				Integer.valueOf(value);
			} catch (NumberFormatException e) {
				throw new Exception("Ошибка подключения к банковскому серверу: " + exceptionMessage, e);
			}
		}
	}

	private static String getFormattedLocalIp() {
		try {
			return Utils.bytesToHex(InetAddress.getLocalHost().getAddress());
		} catch (Exception e) {
			return "";
		}
	}
}
