/*
 * Backs a SecureRandom with a generator from CryptoFactory, passing seeds and byte requests
 * straight through to it.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.SecureRandomBase;

import java.security.SecureRandomSpi;

public final class GOSTSecureRandom extends SecureRandomSpi {
    private SecureRandomBase rndGen = CryptoFactory.getFaultlessInstance().getRndGenerator();

    protected final void engineSetSeed(byte[] seed) {
        rndGen.setSeed(seed);
    }

    protected final void engineNextBytes(byte[] bytes) {
        rndGen.nextBytes(bytes);
    }

    /**
     * Seeds come from the same generator as nextBytes; a negative length fails with
     * NegativeArraySizeException.
     */
    protected final byte[] engineGenerateSeed(final int len) {
        byte[] out = new byte[len];
        engineNextBytes(out);
        return out;
    }
}
