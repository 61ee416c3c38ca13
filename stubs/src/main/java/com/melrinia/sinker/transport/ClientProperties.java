package com.melrinia.sinker.transport;

import java.util.Properties;

/**
 * Stand-in for the client properties the transport sends along for the handler root and host:
 * neither their file nor their server request is named in the code, so load reads nothing and
 * getAll returns no properties.
 */
public final class ClientProperties {
	private final Properties properties = new Properties();

	public ClientProperties(String root, String host) {
	}

	public void load() {
	}

	public Properties getAll() {
		return properties;
	}
}
