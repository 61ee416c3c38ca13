/*
 * A RandomSource backed by the CryptoCom generator. setSeed accepts only a KeyboardRandomCallback,
 * which it passes to CryptoCom.initRNG. fillRandom fills the array through CryptoCom.RAND_bytes.
 */
package com.melrinia.security.gost;

import com.melrinia.security.KeyboardRandomCallback;
import com.melrinia.security.RandomCallback;

final class GostRandomGenerator extends RandomSource {

    public GostRandomGenerator() {
    }

    @Override
    public void setSeed(RandomCallback size) {
        if (size instanceof KeyboardRandomCallback) {
            CryptoCom.initRNG((KeyboardRandomCallback) size);
        } else {
            throw new IllegalArgumentException("not instance of KeyboardRandomCallback");
        }
    }

    @Override
    public void nextBytes2(byte bytes[]) {
    }

    @Override
    public void fillRandom(byte bytes[]) {
        CryptoCom.RAND_bytes(bytes);
    }
}
