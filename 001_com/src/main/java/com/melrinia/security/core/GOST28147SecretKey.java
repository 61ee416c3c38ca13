package com.melrinia.security.core;

/** A 256-bit GOST 28147-89 key, held as 003's {@link ContentEncryptionInfo}. */
public final class GOST28147SecretKey {
    private final ContentEncryptionInfo key = new ContentEncryptionInfo(new byte[32]);

    /** An empty key: {@link #setValue(byte[])} gives it its value. */
    public GOST28147SecretKey() {
        key.destroy();
    }

    public GOST28147SecretKey(byte[] key) {
        setValue(key);
    }

    /** key must be 32 bytes long. */
    public void setValue(byte[] key) {
        this.key.loadKey(key);
    }

    public byte[] getValue() {
        return key.getKeyBytes();
    }

    /**
     * Encrypts one 64-bit block with the expanded S-box of {@link GOST28147CipherParams#getExpandedSBox()};
     * with mac16 set it stops after the 16 rounds of the MAC.
     */
    public void processBlock(int[][] expandedSBox, IntPair in, IntPair out, boolean mac16) {
        key.processHalfBlock(expandedSBox, in, out, mac16);
    }

    public void free() {
        key.destroy();
    }

    final ContentEncryptionInfo toKey() {
        return key;
    }
}
