package com.melrinia.security.core;

/**
 * <p>Derives key material of the requested bit length from the key carried by the parameters.
 */
public final class ChainedMacGenerator extends BaseCipherMode {

    public ChainedMacGenerator() {
        super(new BlockCipherWrapper(new StreamCipherWrapper(new BlockCipherCore())));
    }

    /**
     * Writes from offset 0 of dst.
     */
    public final void generate(final int bitsLen, final KdfParameters param, final byte[] dst) {
        generate(bitsLen, param, dst, 0);
    }

    public final void generate(final int bitsLen, final KdfParameters param, final byte[] dst, final int dstOff) {
        // Only the key from the parameters is used; its other fields are ignored here.
        generate(bitsLen, param.getKey(), dst, dstOff);
    }
}
