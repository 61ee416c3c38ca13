/*
 * Derives a key from input bytes and a stored seed by running an HMAC-style keyed digest twice,
 * the second time over the first result followed by the seed. One digest object serves every hash.
 */
package com.melrinia.security.core;

public class KDF3 implements KDF {

    public KDF3(GOST28147CipherParams params, byte[] seed) {
        digest = new GOST3411Digest(params);
        digest.init(new byte[32]);
        this.seed = Utils.copy(seed);
    }

    @Override
    public byte[] kdf(byte[] in) {
        // There are two rounds: d1 = derive(in, seed), and the output is derive(in, d1 || seed),
        // so the second message is 32 + seed.length bytes long.
        byte[] d1 = derive(in, seed);
        byte[] dis = new byte[32 + seed.length];

        System.arraycopy(d1, 0, dis, 0, 32);
        System.arraycopy(seed, 0, dis, 32, seed.length);
        return derive(in, dis);
    }

    /**
     * HMAC-style keyed digest of <code>dis</code> with <code>in</code> as the key
     * (inner pad 0x36, outer pad 0x5C).
     */
    private byte[] derive(byte[] in, byte[] dis) {
        byte[] key = new byte[32];
        byte[] k = null;

        // Keys longer than 32 bytes are hashed down first, and shorter ones are zero-padded to 32
        // bytes.
        if (in.length > 32) {
            digest.update(in, 0, in.length);
            k = digest.doFinal();
        } else {
            k = new byte[32];
            System.arraycopy(in, 0, k, 0, in.length);
        }

        System.arraycopy(k, 0, key, 0, 32);
        for (int i = 0; i < 32; key[i++] ^= 0x36);

        digest.update(key, 0, 32);
        digest.update(dis, 0, dis.length);

        byte[] d1 = digest.doFinal();
        System.arraycopy(k, 0, key, 0, 32);
        for (int i = 0; i < 32; key[i++] ^= 0x5C);

        digest.update(key, 0, 32);
        digest.update(d1, 0, 32);
        return digest.doFinal();
    }

    private GOST3411Digest digest;
    private byte[] seed;
}
