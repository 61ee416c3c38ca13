package com.melrinia.security.core;

import java.util.Arrays;

/**
 * Container class used to pass key material to algorithm implementations of symmetric ciphers.
 * The key bytes are kept as a private copy which can be wiped from memory with {@link #wipe}.
 */
public final class CipherKey
{
    private byte[] keyBytes = null;
    private boolean keyValid;

    /**
     * Constructs an instance of {@code CipherKey} from a raw key material.
     * 
     * @param key an array of bytes to act as a key value; valid lengths are 16, 24, and 32 bytes long
     * @throws IllegalArgumentException the length of the {@code key} is invalid
     */
    public CipherKey(byte[] key) {
        // The length is checked before anything is stored, so an invalid key leaves the object
        // unchanged.
        if (key.length != 16 && key.length != 24 && key.length != 32)
            throw new IllegalArgumentException("key must be 16/24/32 byte long");

        // This clears any earlier material before the copy is made. The caller's array is copied,
        // and later changes to it have no effect.
        wipe();
        keyBytes = new byte[key.length];
        System.arraycopy(key, 0, keyBytes, 0, key.length);
        keyValid = true;
    }

    /**
     * Package local constructor.
     */
    CipherKey() {}

    /**
     * Retrieves a copy of the key's raw material.
     *
     * @return an array of bytes containing the key
     * @throws IllegalStateException if the key has been wiped
     */
    public final byte[] getKey() {
        // The method returns a copy, so callers cannot alter the stored key. It fails after wipe,
        // and for a key made with the no-argument constructor.
        if (!keyValid)
            throw new IllegalStateException("key is deallocated");

        byte[] key = new byte[keyBytes.length];
        System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
        return key;
    }

    /**
     * Wipes the key from memory.
     */
    public final void wipe() {
        // The bytes are overwritten with 0xFF before the reference is dropped.
        if (keyBytes != null)
            Arrays.fill(keyBytes, (byte) 0xFF);

        keyBytes = null;
        keyValid = false;
    }
}
