/*
 * Holds the state of one open session: the device context it belongs to, a session id that the
 * first constructor leaves at 0 and can be updated later, and an ordered list of KeypairInfo
 * addressed by index. Indexed reads, removals and updates accept only 0 through size minus 1 and
 * throw IllegalArgumentException otherwise.
 */
package com.melrinia.security.token;

import java.util.Vector;

public class SessionContext {
	public static final boolean DEBUG = false;
	private final DeviceContext deviceContext;
	private long sessionId;
	/**
	 * Removing an entry shifts later ones down, so indices are valid only until the next removal.
	 */
	private final Vector keyPairsInfo = new Vector();

	public SessionContext(DeviceContext deviceContext) {
		debugPrint("SessionContext()");
		this.deviceContext = deviceContext;
	}
	public SessionContext(DeviceContext deviceContext, long sessionId) {
		debugPrint("SessionContext()");
		this.deviceContext = deviceContext;
		this.sessionId = sessionId;
	}
	
	public DeviceContext getDeviceContext() {
		return deviceContext;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void updateSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	public void addKeyPairInfo(KeypairInfo keypairInfo) {
		keyPairsInfo.add(keypairInfo);
	}
	public void addKeyPairsInfo(Vector keypairsInfo) {
		keyPairsInfo.addAll(keypairsInfo);
	}

	public KeypairInfo getKeyPairInfo(int i) {
		debugPrint("getKeyPairInfo() i = " + i);
		if ((i >= keyPairsInfo.size()) || (i < 0)) throw new IllegalArgumentException("Illegal argument i");
		return (KeypairInfo)keyPairsInfo.get(i);
	}
	public void removeKeyPairInfo(int i) {
		debugPrint("removeKeyPairInfo() i = " + i);
		if ((i >= keyPairsInfo.size()) || (i < 0)) throw new IllegalArgumentException("Illegal argument i");
		keyPairsInfo.remove(i);
	}
	/**
	 * Removes only the first entry with this key id; if none matches nothing happens.
	 */
	public void removeKeyPairInfoById(int keyId) {
		debugPrint("removeKeyPairInfoById() privateKeyId = " + keyId);
		for (int j = 0; j < getKeyPairsNum(); j++) { 
			if ((getKeyPairInfo(j)).getKeyId() == keyId) {
				keyPairsInfo.remove(j);
				return;
			}
		}
	}
	public void clearKeyPairsInfo() {
		keyPairsInfo.clear();
	}
	
	
	public int getKeyPairsNum() {
		return keyPairsInfo.size();
	}
	public void updateKeyPairInfo(KeypairInfo keyPairInfo, int i) {
		debugPrint("updateKeyPairInfo() i = " + i);
		if ((i >= keyPairsInfo.size()) || (i < 0)) throw new IllegalArgumentException("Illegal argument i");
		keyPairsInfo.setElementAt(keyPairInfo, i);
	}
	
	private static void debugPrint(String s) {
		if (DEBUG)
			System.out.println("SessionContext#" + s);
	}	
}
