/*
 * Holds an unchangeable device handle of any type. The no-argument constructor leaves the handle
 * null.
 */
package com.melrinia.security.token;

/** Контекст устройства записи секретных ключей. */
public class DeviceContext {
	private final Object devHandle;

	public DeviceContext() {
		devHandle = null;
	}

	public DeviceContext(Object pHandle) {
		devHandle = pHandle;
	}

	public Object getDevHandle() {
		return devHandle;
	}
}
