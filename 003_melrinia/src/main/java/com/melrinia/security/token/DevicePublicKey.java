/*
 * Reads a device key's public point once at construction and trims it by key length: 24 bytes for
 * 191-bit keys, 33 for 257-bit keys, otherwise keeping the device bytes.
 */
package com.melrinia.security.token;

public class DevicePublicKey {

	private final byte[] qc;
	private final DevicePrivateKey privateKey;
	
	DevicePublicKey(DevicePrivateKey privateKey) {
		this.privateKey = privateKey;
		LoginContext lc = privateKey.getLoginContext(); 
		Device dev = lc.getDevice();
		int keyLen = lc.getDevice().getKeyLength();
		byte[] tqc = dev.getAPI().getPublicKey(lc.getSessionContext(), privateKey.getKeypairInfo().getKeyId());
		// 191 bits round up to 24 bytes (23.875) and 257 bits round up to 33 (32.125).
		if(keyLen == 191) {
			qc = new byte[24];
			System.arraycopy(tqc, 0, qc, 0, 24);
		} else if(keyLen == 257) {
			qc = new byte[33];
			System.arraycopy(tqc, 0, qc, 0, 33);
		} else {
			qc = tqc;
		}
	}
	
	public DevicePrivateKey getPrivateKey() {
		return privateKey;
	}
	
	public byte[] getQc() {
		return qc;
	}
}
