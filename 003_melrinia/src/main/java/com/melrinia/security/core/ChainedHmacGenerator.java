package com.melrinia.security.core;

/**
 * <p>Derives key material of the requested bit length from the given key.
 */
public final class ChainedHmacGenerator extends BaseCipherMode {

    public ChainedHmacGenerator() {
        super(new BlockCipherWrapper(new CtrStreamCipher(new BaseBlockCipher())));
    }

    /**
     * Writes from offset 0 of dst.
     */
    public final void generate(final int bitsLen, final CipherKey key, final byte[] dst) {
        generate(bitsLen, key, dst, 0);
    }

    public final void generate(final int bitsLen, final CipherKey key, final byte[] dst, final int dstOff) {
        // Passes the raw key to the shared base-class generator.
        generate(bitsLen, key.getKey(), dst, dstOff);
    }
}
