package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.security.provider.SecureRandomBase;

/**
 * Creates key material by salt and user's password
 */
final class KeyMaterial {
	// key used to initialize hash algorithm
	private final static byte initPadA[] = {
		0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A,
		0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A,
		0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A,
		0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A, 0x5A
    };

	// derivation addon for encryption key
	private final static byte saltEnc[] = {
		0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
		0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
		0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
		0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01
    };

	// derivation addon for mac key
	private final static byte saltMac[] = {
		0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02,
		0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02,
		0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02,
		0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02, 0x02
    };

	// derivation addon for iv
	private final static byte saltIv[] = {
		0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03,
		0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03,
		0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03,
		0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03,
    };

	// encryption key 
	byte encKey[];

	// encryption iv
	byte iv[];

	// hash function key
	byte macKey[];

	/**
	 * Create KeyMaterial by password and salt
	 * @param salt salt
	 * @param password user password
	 */
	public KeyMaterial(byte[] salt, char[] password) {
		// derivate keys
		encKey = deriveKey(salt, password, saltEnc);

		// The IV is the first 8 of the 32 derived bytes.
		byte[] ivaddon = deriveKey(salt, password, saltIv);
		iv = new byte[8];
		System.arraycopy(ivaddon, 0, iv, 0, iv.length);

		macKey = deriveKey(salt, password, saltMac);
	}

	/**
	 * Create new KeyMaterial
	 * @param rnd random value generator
	 */
	public KeyMaterial(SecureRandomBase rnd) {
		// Sizes match the byte layout below: 32 + 8 + 32.
		encKey = new byte[32];
		rnd.nextBytes(encKey);

		iv = new byte[8];
		rnd.nextBytes(iv);

		macKey = new byte[32];
		rnd.nextBytes(macKey);
	}

	/**
	 * Layout: encKey in bytes 0..31, iv in 32..39, macKey in 40..71; bytes needs at least 72
	 * entries.
	 */
	public KeyMaterial(byte[] bytes) {
		encKey = new byte[32];
		System.arraycopy(bytes, 0, encKey, 0, encKey.length);

		iv = new byte[8];
		System.arraycopy(bytes, 32, iv, 0, iv.length);

		macKey = new byte[32];
		System.arraycopy(bytes, 32 + 8, macKey, 0, macKey.length);
	}

	/**
	 * Method for key derivation
	 * @param salt salt
	 * @param password user password
	 * @param IV addon to salt
	 * @return key derived from all params
	 */
	private byte[] deriveKey(
			byte[] salt, char[] password, byte[] IV) {

		// init digest
		DigestBase digest = CryptoFactory.getFallbackInstance()
			.getDigestEngine();
		// All three derivations start from the same init value; only the 32-byte addon differs, so
		// the three outputs differ.
		digest.init(initPadA);

		// concat with password
		final byte[] passBytes = expandToBlocks(ParamCodec.toBytes(password));
		// Password and salt are each padded to a multiple of 32 bytes; empty input stays empty and
		// adds nothing.
		digest.update(passBytes, 0, passBytes.length); 

		// concat with salt
		final byte[] deriveBytes = expandToBlocks(salt);
		digest.update(deriveBytes, 0, deriveBytes.length); 

		// concat with IV
		digest.update(IV, 0, IV.length); 

		// get first digest value
		byte[] val = digest.doFinal();

		// run iterative process
		for (int i = 0; i < 1024; ++i) {
			// 1024 further rounds, each hashing only the previous output, give 1025 digests in
			// total.
			digest.update(val, 0, val.length);

			val = digest.doFinal();
		}

		// return val
		return val;
	}

	/**
	 * Align data length to a multiple of 32 bytes by cyclically
	 * repeating the data, filling the array from its end
	 * @param source to be expanded bytes
	 */
	private static byte[] expandToBlocks(byte[] source) {
		// empty source
		if (source.length == 0) {
			// return empty array
			return new byte[0];
		}

		// calculate needed size of array 
		int dataLen = source.length % 32 == 0? 
				source.length / 32: source.length / 32 + 1;

		// create enlarged array
		byte[] enlarged = new byte[dataLen * 32];

		// init index
		int index = enlarged.length;

		// copy initial portion of source
		int offset = enlarged.length % source.length;
		// The result satisfies enlarged[p] = source[p % source.length]. For example, a 5-byte
		// ABCDE becomes six ABCDE copies then AB: offset 32 % 5 = 2 puts AB at 30..31, and full
		// copies fill 25 down to 0.
		if (offset != 0) {
			// set new index
			index -= offset;

			// copy to be cycled data
			System.arraycopy(source, 0, enlarged, index, offset);
		}

		// cycle copy data within enlarged array
		while ((index -= source.length) >= 0)
			System.arraycopy(source, 0, enlarged, index, source.length);

		// finally return enlarged array
		return enlarged;
	}
}
