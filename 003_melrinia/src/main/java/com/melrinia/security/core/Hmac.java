package com.melrinia.security.core;

/**
 * HMAC message authentication code, built as in RFC 2104.
 */
public final class Hmac {
	/**
	 * Digest type value 0.
	 */
	public static final int DIGEST_TYPE_0 = 0;

	/**
	 * Digest type value 1.
	 */
	public static final int DIGEST_TYPE_1 = 1;

	/**
	 * Digest type value 2.
	 */
	public static final int DIGEST_TYPE_2 = 2;

	/**
	 * Digest type value 3.
	 */
	public static final int DIGEST_TYPE_3 = 3;

	/**
	 * Digest type value 4.
	 */
	public static final int DIGEST_TYPE_4 = 4;

	/**
	 * Digest type value 5.
	 */
	public static final int DIGEST_TYPE_5 = 5;

	/**
	 * Digest type value 6.
	 */
	public static final int DIGEST_TYPE_6 = 6;

	/**
	 * Digest type value 7.
	 */
	public static final int DIGEST_TYPE_7 = 7;

	/**
	 * Digest type value 8.
	 */
	public static final int DIGEST_TYPE_8 = 8;

	/**
	 * Digest type value 9.
	 */
	public static final int DIGEST_TYPE_9 = 9;

	// Internal hash engine
	private HashDigest digest;

	// Lengths of digest engine
	private int digestLength;
	private int blockLength;

	// Padding values for inner and outer digest passes
	private byte[] innerPad;
	private byte[] outerPad;

	/**
	 * Initializes HMAC cryptographic object with selected hash engine type.
	 *
	 * @param digestTypeValue digest type value
	 */
	public Hmac(int digestTypeValue) {
		this(digestTypeValue, null);
	}

	/**
	 * Initializes HMAC cryptographic object with selected hash engine type
	 * and externally used S-block.
	 *
	 * @param digestTypeValue digest type value
	 * @param sbox            externally used S-block
	 */
	public Hmac(int digestTypeValue, SBox sbox) {
		digest = new TypedDigest(digestTypeValue,sbox);

		digestLength = digest.getDigestSize();
		blockLength = digest.getByteLength();

		innerPad = new byte[blockLength];
		outerPad = new byte[blockLength];
	}

	/**
	 * Sets key for HMAC with starting hash engine instance initialization.
	 *
	 * @param secret secret key
	 */
	public final void init(final SecretBytes secret) {
		byte[] key = secret.getKey();
		int length;

		// Keys longer than one block are first hashed down to digestLength bytes, as HMAC
		// requires. Shorter keys are then zero-padded up to the block length.
		if ((length = key.length) > blockLength) {
			digest.reset();
			digest.update(key, 0, length);

			System.arraycopy(digest.digest(), 0, innerPad, 0, digestLength);
			length = digestLength;
		} else {
			System.arraycopy(key, 0, innerPad, 0, length);
		}

		for (int i = length; i < blockLength; i++) {
			innerPad[i] = 0;
		}
		// outerPad starts as the same zero-padded key. It then gets a different XOR constant.
		System.arraycopy(innerPad, 0, outerPad, 0, blockLength);

		xorPad(innerPad, blockLength, (byte) 0x36);
		xorPad(outerPad, blockLength, (byte) 0x5C);

		// Once this init step finishes, the engine has already absorbed the inner pad, so update()
		// can feed message bytes straight in.
		digest.reset();

		digest.update(innerPad, 0, blockLength);
	}

	/**
	 * Updates current HMAC value with message input or its part.
	 *
	 * @param input  input to insert to digest engine
	 * @param offset offset for input data
	 * @param length length of input array
	 */
	public final void update(final byte[] input, int offset, int length) {
		digest.update(input, offset, length);
	}

	/**
	 * Outputs current HMAC value and reinitializes hash engine with inner padding.
	 *
	 * @return current HMAC
	 */
	public final byte[] doFinal() {
		// The inner hash is finished first. Its result becomes input to a fresh outer pass over
		// outerPad.
		final byte[] innerEncode = digest.digest();

		digest.reset();
		digest.update(outerPad, 0, blockLength);

		digest.update(innerEncode, 0, digestLength);

		final byte[] finalEncode = digest.digest();

		// The engine is re-primed with innerPad, so the same key can MAC the next message without
		// calling init again.
		digest.reset();

		digest.update(innerPad, 0, blockLength);

		return finalEncode;
	}

	// Helper bitwise xor method to convert local variables inner and outer padding values
	private static void xorPad(final byte[] pad, int length, final byte code) {
		while (length-- > 0) {
			pad[length] ^= code;
		}
	}
}
