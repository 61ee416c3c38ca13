package com.melrinia.security.gost;

import com.melrinia.security.RandomCallback;

/**
 * Random source of the Crypto-C 2 factory. One native RNG context is shared by the whole library:
 * getSeed() hands it to the ciphers, MACs and signers, which read byte 72 of it as the
 * "initialized" flag that seeding sets.
 */
final class CryptoRandom
extends RandomSource {
    private static long context = 0L;

    public static synchronized long getSeed() {
        if (context == 0L) {
            context = CryptoC2.cryptoc2_RND_State();
        }
        return context;
    }

    @Override
    public void setSeed(RandomCallback seed) {
    }

    @Override
    public void setSeed(byte[] seed) {
        int result = CryptoC2.cryptoc2_RND_set_seed(CryptoRandom.getSeed(), seed);
        if (result != 0) {
            throw new RuntimeException("cryptoc2_RND_set_seed: " + result);
        }
        super.setSeed(seed);
    }

    @Override
    public void nextBytes2(byte[] bytes) {
    }

    @Override
    public void fillRandom(byte[] bytes) {
        int result = CryptoC2.cryptoc2_RND_gen(CryptoRandom.getSeed(), bytes);
        if (result != 0) {
            throw new RuntimeException("cryptoc2_RND_gen: " + result);
        }
    }
}
