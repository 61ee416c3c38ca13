/*
 * Supplies random bytes to the core PRNG by filling each requested block from one
 * java.security.SecureRandom held per instance.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.RandomSource;

import java.security.SecureRandom;

/**
 * Реализация {@link RandomSource} через {@link SecureRandom}.
 */
final class SecureRandomSource implements RandomSource {

    private final SecureRandom random;

    public SecureRandomSource() {
        this.random = new SecureRandom();
    }

    @Override
    public final void nextBytes(byte[] block) {
        random.nextBytes(block);
    }

}
