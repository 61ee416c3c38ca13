/*
 * Wraps a 32-byte key into 44 bytes and back, with a cipher and MAC keyed by the init key. wrap
 * lays out an 8-byte random IV, the key encrypted under that IV, and the encrypted MAC of the key.
 * It then reverses the whole buffer and encrypts it again under the fixed wrapIv. unwrap undoes
 * these steps in reverse order and checks the MAC; one of the init methods must run first.
 */
package com.melrinia.security.core;

import java.util.Arrays;

public class KeyWrapper {
	private boolean initialized = false;
	private SBox sbox;
	private SeededRandomGenerator random;
	private Gost28147Cipher cipher = null;
	/**
	 * Fixed IV for the outer pass; wrap and unwrap must use the same value.
	 */
	private static final byte[] wrapIv = {74, -35, -94, 44, 121, -24, 33, 5};
	private ContentEncryptionInfo key;
	
	public void init(SBox salgSBox, ContentEncryptionInfo key, SeededRandomGenerator random) {
		this.sbox = salgSBox;
		this.random = random;
		this.key = key;	
		initialized = true;
	}
	
	public void init(SBox salgSBox, byte[] key, byte[] ukm, byte[] oid, 
			SeededRandomGenerator random) {
		this.sbox = salgSBox;
		this.random = random;
		// The wrapping key comes from kdfDerive with the fixed sBox8 table. The sbox argument only
		// drives the MAC and the cipher.
		this.key = KeyAgreement3.kdfDerive(SBox.sBox8, key, ukm, oid);
		initialized = true;
	}
	
    public byte[] wrap(ContentEncryptionInfo key) {
    	if (!initialized)
    		throw new IllegalStateException("is not initialized");
		Gost28147Mac mac = new Gost28147Mac(sbox);        
		mac.init(this.key);
		cipher = new Gost28147Cipher(sbox);

		byte[] decodedKey = key.getKeyBytes();
		if (decodedKey.length != 32)
			throw new IllegalArgumentException("invalid key size");
		// The layout is 8 IV bytes, then 32 key bytes, then 4 MAC bytes.
		byte[] result = new byte[44];
		mac.update(decodedKey, 0, decodedKey.length);
		byte[] macResult = mac.doFinal();
		byte[] iv = new byte[8];
		random.nextBytes(iv);		
		cipher.init(GostEngine.ENCRYPT, this.key, iv);				
		System.arraycopy(iv, 0, result, 0, 8);
		cipher.process(decodedKey, 0, result, 8, 32);			
		cipher.process(macResult, 0, result, 40, macResult.length);
		// Makes a new reversed copy; unwrap reverses again after its outer decrypt to restore this
		// order.
		result = reverseBytes(result);
		cipher.init(GostEngine.ENCRYPT, this.key, wrapIv);
		cipher.process(result, 0, result, 0, result.length);
		return result;	
    }
    
    public ContentEncryptionInfo unwrap(byte[] wrapped) {
    	if (!initialized)
    		throw new IllegalStateException("is not initialized");    	
		if (wrapped.length != 44) {
			throw new IllegalArgumentException("Invalid wrapped key size");
		}
		
		Gost28147Mac mac = new Gost28147Mac(sbox);        
		mac.init(key);
		cipher = new Gost28147Cipher(sbox);
		byte[] data = new byte[44];
		cipher.init(GostEngine.DECRYPT, key, wrapIv);
		cipher.process(wrapped, 0, data, 0, data.length);
		data = reverseBytes(data);
		byte[] ivCipher = new byte[8];
		System.arraycopy(data, 0, ivCipher, 0, 8);
		byte[] checksum = new byte[4];
		byte[] in = new byte[32];
		cipher.init(GostEngine.DECRYPT, key, ivCipher);
		cipher.process(data, 8, in, 0, 32);
		cipher.process(data, 40, checksum, 0, 4);
		mac.update(in, 0, 32);
		byte[] computed = mac.doFinal();
		// Rejects any mismatch between the stored MAC and the MAC recomputed over the decrypted
		// key.
		if (!Arrays.equals(checksum, computed)) {
			throw new IllegalStateException("Key unwrapping checksum error");
		}
		return new ContentEncryptionInfo(in);
    }
    
    private static byte[] reverseBytes(byte[] source) {
    	byte[] result = new byte[source.length];
    	for (int i = 0; i < source.length; i++) {
    		result[result.length - i - 1] = source[i];
    	}
    	
    	return result;
    }
}
