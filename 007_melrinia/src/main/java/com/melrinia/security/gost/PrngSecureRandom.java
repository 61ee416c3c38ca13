package com.melrinia.security.gost;

import com.melrinia.security.RandomCallback;
import com.melrinia.ui.PrngGenerator;

class PrngSecureRandom
extends RandomSource {
    private PrngGenerator generator;

    public PrngSecureRandom() {
        try {
            this.generator = new PrngGenerator(new SecureRandomSource());
        }
        catch (IllegalArgumentException e) {
            String msg = e.getMessage();
            if ("PRNG hasn't passed test".equals(msg)) {
                this.generator = new PrngGenerator(new SecureRandomSource());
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
        this.generator.fillRandom(bytes);
    }
}
