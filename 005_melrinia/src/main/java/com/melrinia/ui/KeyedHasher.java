package com.melrinia.ui;

public class KeyedHasher implements Hasher {

	private GostMac hasher;
	private byte[] keyBytes;
	
	/**
	 * The MAC is initialised with a 32-byte zero vector; sharedRandom is copied once here.
	 */
	public KeyedHasher(CipherKey key, byte[] sharedRandom){
		hasher = new GostMac(key);
		hasher.init(new byte[32]);
		keyBytes = ByteUtils2.copyOf(sharedRandom);
	}
	
	/**
	 * The data is hashed first and the key bytes after it. The same GostMac is reused for every
	 * call.
	 */
	public byte[] computeDigest(byte[] data) {
		hasher.update(data, 0, data.length);
		hasher.update(keyBytes, 0, keyBytes.length);
		
		return hasher.doFinal();
	}

}
