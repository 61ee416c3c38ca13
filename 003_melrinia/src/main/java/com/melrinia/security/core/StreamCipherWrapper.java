/*
 * Turns a block cipher into a keystream cipher: each call encrypts the feedback register, XORs the
 * result with one block of input and makes that keystream block the next feedback. Because the
 * keystream never depends on the input, the same calls encrypt and decrypt, and process(mode, key,
 * iv) restarts the stream from iv.
 */
package com.melrinia.security.core;

/**
 * Instance of this class wraps block cipher into stream cipher
 */
final class StreamCipherWrapper implements BlockCipher {
    private boolean initialized = false;
    private final BlockCipher cipher;
    private int blockSize;
    private byte[] iv;
    private byte[] feedback;
    private byte[] keystream;

    /**
     * Creates the instance of class with specified cipher
     * @param cipher the block cipher to wrapped
     */
    StreamCipherWrapper(BlockCipher cipher) {
        this.cipher=cipher;
        this.blockSize=cipher.getBlockSize();
        iv=new byte [blockSize];
        feedback=new byte [blockSize];
        keystream=new byte [blockSize];
    }
    public final void process(int mode, byte[] key, byte[] iv) {
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("invalid mode specified");
        }
        if (iv.length != blockSize)
            throw new IllegalArgumentException("sync must be "+ blockSize +" byte long");

        System.arraycopy(iv, 0, this.iv, 0, iv.length);

        // The wrapped cipher is always set up with mode 0; the mode passed in is only validated.
        cipher.process(0, key,null);

        System.arraycopy(this.iv, 0, feedback, 0,this.iv.length);
        initialized = true;
    }
    public final int getBlockSize() {
        return blockSize;
    }
    public final void process(byte[] in, int inOff, byte[] out, int outOff) {
        if (!initialized)
            throw new IllegalStateException("cipher was not initialized");

        if ((inOff + blockSize) > in.length)
            throw new IllegalArgumentException("input buffer too short");

        if ((outOff + blockSize) > out.length)
            throw new IllegalArgumentException("output buffer too short");

        cipher.process(feedback,0,keystream,0);

        for (int i = 0; i < blockSize; i++) {
            out[outOff + i] = (byte) (keystream[i] ^ in[inOff + i]);
        }

        // feedback is exactly blockSize long, so this copy moves zero bytes and the next line
        // replaces the whole register with the keystream.
        System.arraycopy(feedback,blockSize,feedback,0,feedback.length-blockSize);
        System.arraycopy(keystream,0,feedback,feedback.length-blockSize,blockSize);
    }

}
