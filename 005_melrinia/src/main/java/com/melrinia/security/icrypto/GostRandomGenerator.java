/*
 * Exposes a SecurePRNG over SecureRandomSource as the provider's random generator. setSeed mixes
 * extra seed into it, and nextBytes fills the caller's array from it. init takes a RandomCallback
 * but leaves the generator unchanged.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.RandomCallback;
import com.melrinia.security.provider.SecureRandomBase;

final class GostRandomGenerator extends SecureRandomBase {

    private SecurePRNG random;

    public GostRandomGenerator() {
        super(StandardCryptoProvider.INSTANCE);
        try {
            random = new SecurePRNG(new SecureRandomSource());
        } catch (IllegalArgumentException e) {
            // Construction is retried once, only when the failure carries exactly this message; a
            // second failure of the retry propagates to the caller.
            if ("PRNG hasn't passed test".equals(e.getMessage())) {
                random = new SecurePRNG(new SecureRandomSource());
            }
        }
    }

    @Override
    public final void init(RandomCallback key) {
        // DO NOTHING
    }

    @Override
    public final void setSeed(byte[] seed) {
        random.updateSeed(seed);
    }

    @Override
    public final void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
