package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

/**
 * GOST 28147 in simple replacement (ECB) mode through the Crypto-C 2 block functions; whole
 * 8-byte blocks only, any IV is ignored.
 */
final class Gost28147Cipher2
extends GostCipherMode {
    private long handle = 0L;
    private byte[] key;
    private byte[] keySchedule = new byte[4096];
    private int mode;

    public Gost28147Cipher2(SBox sBox) {
        this.handle = CryptoRandom.getSeed();
        byte[] sboxBytes = new byte[128];
        byte[][] cells = sBox.getCells();
        int offset = 0;
        // the native layout expects the S-box rows in reverse order
        for (int i = 7; i >= 0; --i) {
            System.arraycopy(cells[i], 0, sboxBytes, offset, 16);
            offset += 16;
        }
        CryptoC2.cryptoc2__InitGost(sboxBytes, this.keySchedule);
    }

    @Override
    public void init(int mode, byte[] key, byte[] sync) {
        if (mode != MODE_ENCRYPT && mode != MODE_DECRYPT) {
            throw new IllegalArgumentException("invalid mode: " + mode);
        }
        if (key.length != 32) {
            throw new IllegalArgumentException("invalid key length: " + key.length);
        }
        this.mode = mode;
        this.key = new byte[64];
        System.arraycopy(key, 0, this.key, 0, 32);
        int result = CryptoC2.cryptoc2_Mask_SecretKey_(this.handle, this.key);
        if (result != 0) {
            throw new RuntimeException("cryptoc2_Mask_SecretKey_: " + result);
        }
    }

    @Override
    public void transform(byte[] input, int inOff, byte[] output, int outOff, int length) {
        if (length % 8 != 0) {
            throw new IllegalArgumentException("(len % 8) != 0");
        }
        byte[] in = new byte[8];
        byte[] out = new byte[8];
        for (int i = 0; i < length; i += 8) {
            System.arraycopy(input, inOff + i, in, 0, 8);
            if (this.mode == MODE_ENCRYPT) {
                CryptoC2.cryptoc2__GOSTE(this.keySchedule, this.key, in, out);
            } else {
                CryptoC2.cryptoc2__GOSTD(this.keySchedule, this.key, in, out);
            }
            System.arraycopy(out, 0, output, outOff + i, 8);
        }
    }
}
