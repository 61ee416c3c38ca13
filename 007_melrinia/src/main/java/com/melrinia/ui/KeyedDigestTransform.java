/*
 * Hashes the input followed by the key, using a digest started from a 32-byte all-zero sync value.
 */
package com.melrinia.ui;

public class KeyedDigestTransform implements ByteTransform {
	private GostDigest digest;
	private byte[] key;
	
	public KeyedDigestTransform(SBox sbox, byte[] key ) {
		digest = new GostDigest ( sbox);
		digest.setSync(  new byte[32] );
		this.key =ByteCodec2.copyArray(key);
	}

	public byte[] transform(byte[] input) {
		digest.write(input, 0, input.length );
		// The key goes after the input, not before it.
		digest.write(key, 0, key.length );
		return digest.readBytes();
		
	}

}
