package com.melrinia.ui;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;

public class KeyedHasher implements Hasher {

	private GOST3411Digest hasher;
	private byte[] keyBytes;
	
	/**
	 * The MAC is initialised with a 32-byte zero vector; sharedRandom is copied once here.
	 */
	public KeyedHasher(GOST28147CipherParams key, byte[] sharedRandom){
		hasher = new GOST3411Digest(key);
		hasher.init(new byte[32]);
		keyBytes = ByteUtils2.copyOf(sharedRandom);
	}
	
	/**
	 * The data is hashed first and the key bytes after it. The same GOST3411Digest is reused for every
	 * call.
	 */
	public byte[] computeDigest(byte[] data) {
		hasher.update(data, 0, data.length);
		hasher.update(keyBytes, 0, keyBytes.length);
		
		return hasher.doFinal();
	}

}
