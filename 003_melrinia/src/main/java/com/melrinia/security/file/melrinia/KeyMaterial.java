/*
 * Holds the three secrets that protect a keystore: a 32-byte encryption key, an 8-byte IV and a
 * 32-byte MAC key. They come from a password and salt through an iterated digest, from a random
 * generator, or from a decrypted 72-byte header. toBytes writes them in the same layout the header
 * constructor reads, with the encryption key at offset 0, the IV at 32 and the MAC key at 40, so a
 * round trip gives back the same values.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.util.CodecUtils;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;
import com.melrinia.security.gepard.RndGen;

class KeyMaterial {
    private static final int KEY_LENGTH = 32;
    private static final int ITERATIONS = 1024;
    private static final byte[] PREFIX_BYTES = new byte[]{90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
            90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90};
    /**
     * Each derivation hashes a different domain constant after the password and salt, so the
     * encryption key, IV and MAC key differ even though they share those inputs.
     */
    private static final byte[] ENC_DOMAIN = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final byte[] MAC_DOMAIN = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    private static final byte[] IV_DOMAIN = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    byte[] encKey;
    byte[] iv;
    byte[] macKey;

    public KeyMaterial(byte[] salt, char[] password) {
        this.encKey = this.deriveKey(salt, password, ENC_DOMAIN);
        // The IV keeps only the first 8 bytes of its derived hash.
        byte[] ivHash = this.deriveKey(salt, password, IV_DOMAIN);
        this.iv = new byte[8];
        System.arraycopy(ivHash, 0, this.iv, 0, this.iv.length);
        this.macKey = this.deriveKey(salt, password, MAC_DOMAIN);
    }

    public KeyMaterial(RndGen rndGen) {
        this.encKey = new byte[KEY_LENGTH];
        rndGen.nextBytes(this.encKey);
        this.iv = new byte[8];
        rndGen.nextBytes(this.iv);
        this.macKey = new byte[KEY_LENGTH];
        rndGen.nextBytes(this.macKey);
    }

    /**
     * hdr needs at least 72 bytes; a shorter array makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public KeyMaterial(byte[] hdr) {
        this.encKey = new byte[KEY_LENGTH];
        System.arraycopy(hdr, 0, this.encKey, 0, this.encKey.length);
        this.iv = new byte[8];
        System.arraycopy(hdr, KEY_LENGTH, this.iv, 0, this.iv.length);
        this.macKey = new byte[KEY_LENGTH];
        System.arraycopy(hdr, 40, this.macKey, 0, this.macKey.length);
    }

    public byte[] getEncKey() {
        return this.encKey;
    }

    public byte[] getIv() {
        return this.iv;
    }

    public byte[] getMacKey() {
        return this.macKey;
    }

    public byte[] toBytes() {
        byte[] ret = new byte[72];
        System.arraycopy(this.encKey, 0, ret, 0, this.encKey.length);
        System.arraycopy(this.iv, 0, ret, KEY_LENGTH, this.iv.length);
        System.arraycopy(this.macKey, 0, ret, 40, this.macKey.length);
        return ret;
    }

    /**
     * Starts the digest with the prefix, hashes the block-expanded password, the block-expanded
     * salt and the domain, then feeds the result back in 1024 more times, so each derived value
     * costs 1025 digest finals.
     */
    private byte[] deriveKey(byte[] salt, char[] password, byte[] domain) {
        Digest digest = CryptoFactory.getInstance().getDigestEngine();
        digest.init(PREFIX_BYTES);
        byte[] passwordBytes = this.expandToBlocks(CodecUtils.charsToBytes(password));
        digest.update(passwordBytes, 0, passwordBytes.length);
        byte[] saltBytes = this.expandToBlocks(salt);
        digest.update(saltBytes, 0, saltBytes.length);
        digest.update(domain, 0, domain.length);
        byte[] hash = digest.doFinal();

        for (int i = 0; i < ITERATIONS; ++i) {
            digest.update(hash, 0, hash.length);
            hash = digest.doFinal();
        }

        return hash;
    }

    // Repeats the source bytes to fill a buffer rounded up to whole 32-byte blocks
    private byte[] expandToBlocks(byte[] source) {
        // An empty password or salt adds nothing to the hash, and returning early keeps the modulo
        // below from dividing by zero.
        if (source.length == 0) {
            return new byte[0];
        } else {
            byte[] block = new byte[32 * (source.length % KEY_LENGTH == 0 ? source.length / KEY_LENGTH : source.length / KEY_LENGTH + 1)];
            int pos = block.length;
            // The buffer is filled from its end: the first delta source bytes go last, then whole
            // copies step back to offset 0. For a 40-byte source the buffer is 64 bytes and delta
            // is 24, so it holds the full source followed by its first 24 bytes.
            int delta = block.length % source.length;
            if (delta != 0) {
                pos -= delta;
                System.arraycopy(source, 0, block, pos, delta);
            }

            for (pos -= source.length; pos >= 0; pos -= source.length) {
                System.arraycopy(source, 0, block, pos, source.length);
            }

            return block;
        }
    }
}
