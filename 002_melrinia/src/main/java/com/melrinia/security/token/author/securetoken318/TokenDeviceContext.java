/*
 * Identifies a token by its device id and keeps a static map, shared by all instances, from id to
 * an Integer handle. The first context built for an id stores
 * SecureToken318Device.getRemainingAttempts(3) as that id's handle. Later contexts reuse it until
 * clearHandles replaces the map, after which getHandle returns null until a new context is built.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.DeviceContext;

import java.util.Hashtable;

public final class TokenDeviceContext extends DeviceContext {

	private final String deviceId;
	private static Hashtable handles = new Hashtable();
	
	public TokenDeviceContext(String deviceId) {
		this.deviceId = deviceId;
		Integer handle = (Integer) handles.get(deviceId);
		if (null == handle) {
			SecureToken318Device device = SecureToken318Device.getInstance();
			Integer newHandle = new Integer(device.getRemainingAttempts(3).intValue());
			handles.put(deviceId, newHandle);
		}
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public Integer getHandle() {
		return ((Integer) handles.get(deviceId));
	}

	public String getTokenName() {
		SecureToken318Device device = SecureToken318Device.getInstance();
		return device.readLongHex(((Integer) handles.get(deviceId)).intValue(), deviceId);
	}
	
	public static void clearHandles() {
		handles = new Hashtable();
	}

	@Override
	public Object getDevHandle() {
		throw new IllegalStateException("Not implemented!");
	}
}
