/*
 * Supplies random bytes from a SeededRandomGenerator seeded by a SecureRandomSource. nextBytes2
 * and fillRandom both delegate to it, and setSeed has no effect.
 */
package com.melrinia.security.gost;

import com.melrinia.security.RandomCallback;
import com.melrinia.security.core.SeededRandomGenerator;

class PrngSecureRandom
extends RandomSource {
    private SeededRandomGenerator generator;

    public PrngSecureRandom() {
        // If construction fails its self-test with that exact message, one more attempt is made. A
        // failure of the retry propagates to the caller.
        try {
            this.generator = new SeededRandomGenerator(new SecureRandomSource());
        }
        catch (IllegalArgumentException e) {
            String msg = e.getMessage();
            if ("PRNG hasn't passed test".equals(msg)) {
                this.generator = new SeededRandomGenerator(new SecureRandomSource());
            }
        }
    }

    @Override
    public void setSeed(RandomCallback seed) {
    }

    @Override
    public void nextBytes2(byte[] bytes) {
        this.generator.nextBytes(bytes);
    }

    @Override
    public void fillRandom(byte[] bytes) {
        this.generator.nextBytes(bytes);
    }
}
