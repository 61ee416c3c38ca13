package com.melrinia.security.gost;

import com.melrinia.ui.GostDigest;
import com.melrinia.ui.SBox;

/**
 * GOST R 34.11-94 hash of the older key stores (CryptoFactory.getDigest18): default S-box, the
 * result in the engine's own byte order.
 */
final class GostHash18 extends GostHash {
    private GostDigest digest = new GostDigest(SBox.SBOX_1);

    public GostHash18() {
        digest.setSync(new byte[32]);
    }

    @Override
    public void init(byte[] params) {
        digest.setSync(params == null ? new byte[32] : params);
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        digest.write(data, offset, length);
    }

    @Override
    public byte[] doFinal() {
        return digest.readBytes();
    }
}
