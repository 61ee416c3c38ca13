package com.melrinia.security.gost;

import com.melrinia.security.RandomCallback;

/**
 * Random source handed out by CryptoFactory.getRndGenerator: each factory's subclass draws its
 * bytes from its own engine and takes its seed through a callback.
 */
public abstract class RandomSource {
    private boolean initialized;

    public abstract void setSeed(RandomCallback seed);

    public abstract void nextBytes2(byte[] bytes);

    public abstract void fillRandom(byte[] bytes);

    /**
     * Takes seed bytes gathered by the caller. The engines seed themselves, so the bytes only
     * mark this source as seeded.
     */
    public void setSeed(byte[] seed) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void nextBytes(byte[] bytes) {
        fillRandom(bytes);
    }
}
