/*
 * Keyed transform built on GostDigest in the HMAC inner/outer pad pattern. In macCore, the buffer
 * is the pad key material, and the key is the data hashed after the 0x36 pad. transform runs
 * macCore twice: the second time uses the first 32-byte result followed by the key as data.
 */
package com.melrinia.ui;

public class Hmac implements ByteTransform {
    private GostDigest digest;
    private byte[] key;

    public Hmac(SBox sBox, byte[] key) {
        digest = new GostDigest(sBox);
        // The digest starts from a 32-byte all-zero sync value.
        digest.setSync(new byte[32]);
        this.key = ByteCodec2.copyArray(key);
    }

    public byte[] transform(byte[] buffer) {
        byte[] h = macCore(buffer, key);
        // kx is the 32-byte first result followed by the full key, so its length is 32 +
        // key.length.
        byte[] kx = new byte[32 + key.length];
        System.arraycopy(h, 0, kx, 0, 32);
        System.arraycopy(key, 0, kx, 32, key.length);
        return macCore(buffer, kx);
    }

    private byte[] macCore(byte[] buffer, byte[] key) {
        byte[] k0 = new byte[32];
        byte[] k = new byte[32];
        // Buffers over 32 bytes are hashed down to 32. Shorter ones are copied and zero-padded, so
        // a 5-byte buffer becomes 5 bytes followed by 27 zeros.
        if (buffer.length > 32) {
            digest.write(buffer, 0, buffer.length);
            k = digest.readBytes();
        }
        else {
            System.arraycopy(buffer, 0, k, 0, buffer.length);
        }
        System.arraycopy(k, 0, k0, 0, k0.length);
            
        // XOR to avoid thrashing original buffer
        for (int i=0; i<k0.length; i++) k0[i] ^= 0x36;
        digest.write(k0, 0, k0.length);
        digest.write(key, 0, key.length);
        byte[] v1 = digest.readBytes();
        // k0 is refilled from k because the 0x36 pass changed it in place.
        System.arraycopy(k, 0, k0, 0, k0.length);
        for (int i=0; i<k0.length; i++) k0[i] ^= 0x5c;
        digest.write(k0, 0, k0.length);
        digest.write(v1, 0, 32);
        return digest.readBytes();
    }
}
