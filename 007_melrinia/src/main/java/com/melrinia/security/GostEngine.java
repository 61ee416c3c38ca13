package com.melrinia.security;

import com.melrinia.security.gost.GostCipherMode;

/**
 * Key cipher of the oldest keystore formats (format 11, and 201 keys on the legacy parameter
 * set): GOST 28147 simple replacement with the first S-box set, as GostEcbCipher computes it.
 */
final class GostEngine extends GostCipherMode {
    private final GostEcbCipher cipher = new GostEcbCipher(null);

    GostEngine(FileKeyStore store) {
    }

    @Override
    public void init(int mode, byte[] key, byte[] ukm) {
        cipher.init(mode, key, ukm);
    }

    @Override
    public void transform(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        cipher.crypt(input, inOffset, output, outOffset, length);
    }
}
