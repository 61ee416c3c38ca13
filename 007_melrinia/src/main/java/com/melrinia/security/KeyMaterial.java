/*
 * Holds the three secrets that protect a keystore: a cipher key, an 8-byte IV and a MAC key. They
 * are derived from a password and salt by iterated hashing, drawn from a random source, or
 * unpacked from a 72-byte array whose layout toBytes reproduces. Each password-derived secret
 * comes from its own derivation run, and the runs differ only in the trailing seed pattern.
 */
package com.melrinia.security;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.RandomSource;
import com.melrinia.ui.ParamCodec;

class KeyMaterial {
    private static final int KEY_SIZE = 32;
    private static final int HASH_ROUNDS = 1024;
    private static final byte[] SEED_PATTERN_A = {
            90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
            90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, };
    private static final byte[] SEED_PATTERN_ONE = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, };
    private static final byte[] SEED_PATTERN_TWO = {
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, };
    private static final byte[] SEED_PATTERN_THREE = {
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 3, 3, 3, };

    byte[] encKey;
    byte[] ivBytes;
    byte[] macKey;
    
    public KeyMaterial(byte[] salt, char[] password) {
        
        // The IV is the first 8 bytes of the third derived block, while blocks one and two become
        // the cipher key and the MAC key.
        this.encKey = deriveKeyBlock(salt, password, SEED_PATTERN_ONE);
        byte[] block3 = deriveKeyBlock(salt, password, SEED_PATTERN_THREE);
        this.ivBytes = new byte[8];
        System.arraycopy(block3, 0, ivBytes, 0, ivBytes.length);
        this.macKey = deriveKeyBlock(salt, password, SEED_PATTERN_TWO);
    }

    
    public KeyMaterial(RandomSource rnd) {
        this.encKey = new byte[KEY_SIZE];
        rnd.fillRandom(encKey);

        this.ivBytes = new byte[8];
        rnd.fillRandom(ivBytes);

        this.macKey = new byte[KEY_SIZE];
        rnd.fillRandom(macKey);
    }
    
    
    /**
     * keyData must hold at least 72 bytes: the cipher key at 0..31, the IV at 32..39 and the MAC
     * key at 40..71.
     */
    public KeyMaterial(byte[] keyData) {
        this.encKey = new byte[KEY_SIZE];
        System.arraycopy(keyData, 0, encKey, 0, encKey.length);
        this.ivBytes = new byte[8];
        System.arraycopy(keyData, KEY_SIZE, ivBytes, 0, ivBytes.length);
        this.macKey = new byte[KEY_SIZE];
        System.arraycopy(keyData, KEY_SIZE + ivBytes.length, macKey, 0, macKey.length);
    }


    public byte[] getEncKey() {
        return encKey;
    }
    
    
    public byte[] getIv() {
        return ivBytes;
    }
    
    
    public byte[] getMacKey() {
        return macKey;
    }
    
    
    /**
     * Produces the same 72-byte layout that the byte-array constructor reads, so the two
     * round-trip.
     */
    public byte[] toBytes() {
        byte[] salt = new byte[KEY_SIZE + ivBytes.length + KEY_SIZE];
        System.arraycopy(encKey, 0, salt, 0, encKey.length);
        System.arraycopy(ivBytes, 0, salt, KEY_SIZE, ivBytes.length);
        System.arraycopy(macKey, 0, salt, KEY_SIZE + ivBytes.length, macKey.length);
        return salt;
    }
    
    
    /**
     * Starts the digest with the constant pattern, then hashes the padded password, the padded
     * salt and the seed pattern. It then feeds each result back through the digest 1024 more
     * times. An empty byte form pads to an empty array and adds nothing to the hash.
     */
    private byte[] deriveKeyBlock(byte[] salt, char[] password, byte[] seedPattern) {
        final GostHash digest = CryptoFactory.getSystemCryptoFactory().getDigestEngine();
        
        digest.init(SEED_PATTERN_A);

        final byte[] passNative = ParamCodec.toBytes(password);
        final byte[] passBytes = padToBlocks(passNative);
        digest.update(passBytes, 0, passBytes.length);
        
        final byte[] saltBytes = padToBlocks(salt);
        digest.update(saltBytes, 0, saltBytes.length);

        digest.update(seedPattern, 0, seedPattern.length);

        byte[] block = digest.doFinal();
        for (int i = 0; i < HASH_ROUNDS; i++) {
            digest.update(block, 0, block.length);
            block = digest.doFinal();
        }
        
        return block;
    }

    
    // Fills whole 32-byte blocks with repeated copies of param, aligned to the end
    private byte[] padToBlocks(byte[] param) {
        // For 5 bytes the pad is one 32-byte block. Since 32 % 5 = 2, param[0..1] go to
        // pad[30..31], and whole copies then fill offsets 25, 20, 15, 10, 5 and 0. For 40 bytes,
        // the first 24 go to pad[40..63] and a full copy goes to pad[0..39].
        if (param.length == 0)
            return new byte[0];

        int count = param.length % KEY_SIZE == 0 ? param.length / KEY_SIZE
                : (param.length / KEY_SIZE) + 1;
        byte[] pad = new byte[count * KEY_SIZE];
        int from = param.length;
        int to = pad.length;
        if (pad.length % param.length != 0) {
            from = pad.length % param.length;
            to -= from;
            System.arraycopy(param, 0, pad, to, from);
        }

        while (to - param.length >= 0) {
            to -= param.length;
            System.arraycopy(param, 0, pad, to, param.length);
        }

        return pad;
    }

}
