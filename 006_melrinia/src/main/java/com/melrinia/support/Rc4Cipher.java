package com.melrinia.support;

/**
 * Stream cipher that feeds each processed byte back into its state
 *
 */
public class Rc4Cipher extends CipherBase {

	public Rc4Cipher(int keyNumbers) {
		super(keyNumbers);
	}

    /**
     * Process buffer in place
     * @param buffer data container
     * @param offset start to process
     * @param length size
     */
    public void transform(byte[] buffer, int offset, int length) {

        int offsetEnd = offset + length;
        for (int i = offset; i < offsetEnd; i++) {
            // Byte addition wraps modulo 256, and each result is stored back into state, so later
            // bytes depend on earlier ones.
            buffer[i] += state[(x + y) & 0xFF];
            state[y-- & 0xFF] = buffer[i];
        }
    }

}
