package com.melrinia.security.core;

import java.security.SecureRandom;

/**
 * Parameters for RSA key generation. Strength is in bits and must be a positive multiple of 32.
 */
public class RsaKeyParams {
	private final int strength;
	private SecureRandom random;
	private int certainty;
	// Public exponent, 65537 unless given as bytes.
	private int[] keyWords;

	public RsaKeyParams() {
		this.strength = 2048;
		this.certainty = 12;
		this.random = new SecureRandom();
		// The exponent array has one word per 64 bits of strength, for example 2048 bits gives 32
		// words. The last word holds 65537.
		keyWords = new int[strength >>> 6];
		keyWords[keyWords.length - 1] = 65537;
	}

	/**
	 * 
	 * @param keyBytes
	 *            - public exponent bytes.
	 * @param random
	 *            - source of randomness.
	 * @param strength
	 *            - length in bits of key bytes.
	 * @param certainty
	 *            - measure of certainty of the probabilistic test.
	 *
	 */
	public RsaKeyParams(byte[] keyBytes, SecureRandom random, int strength, int certainty) {
		this.random = random;
		this.strength = strength;

		if (strength < 32 || strength % 32 != 0)
			throw new IllegalArgumentException("key strength value is incorrect");

		// keyBytes is converted into strength / 64 words.
		keyWords = Utils.fromByteArray(keyBytes, strength >>> 6);

		// An even public exponent is rejected by checking bit 0.
		if (MultiPrecisionMath.testBit(keyWords, 0) != 1)
			throw new IllegalArgumentException("public exponent cannot be even");

		this.certainty = certainty;
	}

	/**
	 * 
	 * @param strength
	 *            - length in bits of key.
	 * @param random
	 *            - source of randomness.
	 */
	public RsaKeyParams(int strength, SecureRandom random) {
		if (strength < 32 || strength % 32 != 0)
			throw new IllegalArgumentException("key strength value is incorrect");

		this.random = random;
		this.strength = strength;

		final int wordCount = strength >>> 6;
		// 0x0C is 12, the same certainty as the default constructor.
		this.certainty = 0x0C;

		keyWords = new int[wordCount];
		keyWords[keyWords.length - 1] = 65537;
	}

	public byte[] getModulusBytes() {
		// Only the significant words are converted, at four bytes per word, so leading zero words
		// are dropped.
		int sigWords = Utils.wordLength(keyWords) << 2;
		return Utils.toByteArray(keyWords, sigWords);
	}

	final int[] getKeyWords() {
		return keyWords;
	}

	public int getCertainty() {
		return certainty;
	}

	public SecureRandom getRandom() {
		return random;
	}

	public int getStrength() {
		return strength;
	}
}
