package com.melrinia.security.core;

/**
 * Implementation of RSA algorithm.
 * <p>Implementation of RSA algorithm without padding.
 * There are two operation modes:
 * <ul>
 * <li>ENCRYPT_MODE (0)
 * <li>DECRYPT_MODE (1)
 * </ul>
 * </p>
 * 
 * @see FieldElement
 */

final class RsaEngine {
	public static final int ENCRYPT_MODE = 0;
	public static final int DECRYPT_MODE = 1;

	private FieldElement key;
	private int mode;
	private int bitLength;

	/**
	 * Initialise the instance.
	 * 
	 * @param 	m either ENCRYPT_MODE or DECRYPT_MODE
	 * @param 	k the RSA key set to use
	 * 
     * @throws  IllegalArgumentException if mode is invalid
     * @throws  IllegalStateException if key is invalid
	 */
	void init(int m, FieldElement k) {
		if ((m != ENCRYPT_MODE) && (m != DECRYPT_MODE))
			throw new IllegalArgumentException("invalid mode specified");
		if (k == null)
			throw new IllegalStateException("invalid key");
		
		key = k;		
		mode = m;
		
		bitLength = MultiPrecisionMath.bitLength(key.getWords());
	}
	
	/**
	 * When encrypting, input must be one byte shorter than the modulus. Example: 2048 bits gives
	 * 255 bytes in and 256 bytes out.
	 */
	int getInputBlockSize() {
		if (mode == ENCRYPT_MODE)
			return (bitLength + 7) / 8 - 1; 
		else
			return (bitLength + 7) / 8;
	}
	
	int getOutputBlockSize() {
		if (mode == ENCRYPT_MODE)
			return (bitLength + 7) / 8; 
		else			
			return (bitLength + 7) / 8 - 1;
	}

	int[] convertInput(byte[] m, int inLen) {
		// A full modulus-length input is allowed only when encrypting, and its value must still be
		// below the modulus.
		if (inLen > getInputBlockSize() + 1)
			throw new RuntimeException("input too large for RSA cipher.");
		else if (inLen == getInputBlockSize() + 1 && mode != ENCRYPT_MODE)
			throw new RuntimeException("input too large for RSA cipher.");
		
		int[] msg = Utils.fromByteArray(m, key.getPaddedLength());

		if (MultiPrecisionMath.compareMagnitude(msg, key.getWords()) >= 0)
			throw new RuntimeException("input too large for RSA cipher.");
		
		return msg;
	}

	int[] convertInputRange(byte[] m, int inOff, int inLen){
		byte[] msg = new byte[inLen];
		System.arraycopy(m, inOff, msg, 0, inLen);
		return convertInput(msg, inLen);
	}

	byte[] convertOutput(int[] m) {
		// Output is trimmed to its minimum length, then fitted to the block size: zero-padded when
		// too short, or stripped of a leading zero.
		byte [] result = Utils.toByteArray(m, ((MultiPrecisionMath.bitLength(m)) + 7) >>> 3);
		
		if (mode == ENCRYPT_MODE) {
			if (result[0] == 0 && result.length > getOutputBlockSize()) {
				byte[] res = new byte[result.length - 1];
				System.arraycopy(result, 1, res, 0, res.length);
				
				return res;
			}
			else if (result.length < getOutputBlockSize()) {
				byte[] res = new byte[getOutputBlockSize()];
				System.arraycopy(result, 0, res, res.length - result.length, result.length);
				
				return res;
			}
		} 
		else {
			// When decrypting, the leading byte is dropped if it is zero.
			if (result[0] == 0) {
				byte[] res = new byte[result.length - 1];
				System.arraycopy(result, 1, res, 0, res.length);
				
				return res;
			}
		}
		
		return result;
	}

	/**
	 * Process a single block using the RSA algorithm.
	 *
	 * @param	in		the input block as a MultiPrecisionMath integer
	 * 
	 * @return	the output block as a MultiPrecisionMath integer
	 */
	int[] processBlock(int[] in) {
        int len = key.getPaddedLength();
		int[] result = new int[len];
		int[] exponent;

		// The exponent comes from getAlphaInts for DomainParameters256 keys and from the cached
		// words for all other keys.
		if (key instanceof DomainParameters256) {
			exponent = ((DomainParameters256)key).getAlphaInts();
		} else {
			exponent = key.getCachedWords();
		}

		// A new Montgomery context is built on every call.
		MontgomeryField math = new MontgomeryField(key.getWords());
		math.modPow(in, exponent, result);
		
		return result;
	}
}
