package com.melrinia.security.core;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * RSA cipher.
 * <p>Input data is collected with <code>update</code> and processed by
 * <code>doFinal</code> as a single block. With a private key that has
 * a public exponent the input is blinded with a random value.
 * There are two operation modes:
 * <ul>
 * <li>ENCRYPT_MODE (0)
 * <li>DECRYPT_MODE (1)
 * </ul>
 * </p>
 * 
 * @see RsaCoreEngine
 */

public final class RsaCipher2 {
	public static final int ENCRYPT_MODE = 0;
	public static final int DECRYPT_MODE = 1;

	private MontgomeryField modMath;
	private RsaCoreEngine engine;
	private FieldElement key;
	private boolean initialized = false;
	private SecureRandom random;
	/**
	 * Collects input until doFinal, which consumes it as one block and resets it.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Create an instance of RSA cipher.
	 */
	public RsaCipher2() {
        this.engine = new RsaCoreEngine();
	}

	/**
	 * Initialize cipher for encryption or decryption.
	 *
	 * @param 	mode 		ENCRYPT_MODE or DECRYPT_MODE
	 * @param 	key 		RSA key
	 * @param 	random 		source of random data
	 * 
	 * @throws  IllegalArgumentException if mode is invalid
	 *          IllegalArgumentException if key is null
	 *          IllegalArgumentException if random is null
	 */	
	public final void init(int mode, FieldElement key, SecureRandom random) {
		if ((mode != ENCRYPT_MODE) && (mode != DECRYPT_MODE))
			throw new IllegalArgumentException("invalid mode specified");
		if (key == null)
			throw new IllegalArgumentException("invalid key");
		if (random == null)
			throw new IllegalArgumentException("invalid random source");
		
		engine.init(mode, key);
		
		this.key = key;
		this.random = random;
		this.modMath = new MontgomeryField(key.getWords());
		initialized = true;
	}

	/**
	 * Process input block of data.
	 *
	 * @param 	in 			the input buffer
	 * @param 	inOff		the offset at which the input data starts
	 * @param 	length 		length of the data to be processed
	 * @return	the resulting byte array of the processing 
	 * 
	 * @throws	IllegalStateException if cipher is not initialized
	 */
	final byte[] processBytes(byte[] in, int inOff, int length) {
		if (!initialized)
			throw new IllegalStateException("cipher was not initialized");
		
		// Result arrays are sized by the key's word count.
		int len = key.getPaddedLength();
		int[] msgInt = engine.convertInput(in, inOff, length);
		int[] result = new int[len];

		if (key instanceof PrivateKeyData) {
			PrivateKeyData k = (PrivateKeyData)key;
			int[] exponent = k.getCachedWords(); 

			// Blinding: the message is multiplied by r2^e, the private operation is applied, and
			// the result is multiplied by 1/r2, so the output is unchanged while the private
			// exponent works on a randomized value.
			if (exponent != null) {
				int[] n = k.getWords();
				int[] r = new int[len];
				int[] r2 = new int[len];
				int[] res = new int[len];
				MultiPrecisionMath math = modMath.getNatOps();
				
				// r2 is drawn below n-1.
				math.subtractInto(n, math.getOneVec(), r);		
				math.randomBelow(random, r, r2);
				modMath.modPow(r2, exponent, res);
				modMath.multiplyAndReduce(res, msgInt, res);
				msgInt = engine.exponentiate(res);
				modMath.modInverse(r2, r2);
				modMath.multiplyAndReduce(r2, msgInt, result);
			} else
				result = engine.exponentiate(msgInt);
		} else
			result = engine.exponentiate(msgInt);

		return engine.convertOutput(result);
	}
	
	public final int getInputBlockSize() {
		return engine.getInputBlockSize();
	}
	
	final int getOutputBlockSize() {
		return engine.getOutputBlockSize();
	}

	/**
	 * Update the cipher with a part of input data.
	 * 
	 * @param	buf		the input buffer
	 * @param	off		the offset at which the data starts
	 * @param	len		length of part of data
	 * 
	 * @throws ArrayIndexOutOfBoundsException if length of buffered data is greater than block size
	 * @throws IllegalStateException if cipher is not initialized
	 */

	public final void update(byte[] buf, int off, int len) {
        if (!initialized)
          throw new IllegalStateException("cipher was not initialized");

        buffer.write(buf, off, len);
		// The check runs after the write, so overflowing data stays buffered until doFinal or the
		// next init.
		if (buffer.size() > getInputBlockSize() + 1)
			throw new ArrayIndexOutOfBoundsException("too much data for RSA block");
	}
	
	/**
	 * Process the last block in the buffer.
	 *
	 * @return	the resulting byte array of the encryption or decryption processing
	 *
	 * @throws 	IllegalStateException if cipher is not initialized
	 */	
	public final byte[] doFinal() {
		if (!initialized)
			throw new IllegalStateException("cipher was not initialized");

		byte[] retData = buffer.toByteArray();
		// The buffer is cleared before processing, so it is left empty even if processing throws.
		buffer.reset();

		return processBytes(retData, 0, retData.length);
	}
}
