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

    /**
     * The generator's state sealed with the password, which a key store keeps so the state can be
     * restored. Only the native Crypto-C 2 generator has such a state.
     */
    public byte[] deriveKey(char[] password) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * Restores the state deriveKey sealed with the password.
     */
    public void seedWithPassword(byte[] state, char[] password) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public void nextBytes(byte[] bytes) {
        fillRandom(bytes);
    }
}
