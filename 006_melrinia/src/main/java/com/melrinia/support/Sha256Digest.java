/*
 * Provides an IntegrityCheck that produces a 32-byte SHA-256 hash using the JDK MessageDigest.
 */
package com.melrinia.support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Digest
    extends IntegrityCheck {
    private final MessageDigest digest;

    /**
     * Throws NoSuchAlgorithmException when no installed provider offers SHA-256.
     */
    public Sha256Digest() throws NoSuchAlgorithmException {
        size = 32;
        name = "SHA-256";
        digest = MessageDigest.getInstance("SHA-256");
    }

    @Override
    public void update(byte[] buf, int off, int len) {
        digest.update(buf, off, len);
    }

    @Override
    public byte[] finish() {
        // Returns the hash and leaves the digest ready for a new message.
        byte[] result = digest.digest();
        digest.reset();
        return result;
    }
}
