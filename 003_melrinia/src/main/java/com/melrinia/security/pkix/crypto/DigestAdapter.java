/*
 * Contract for hashing a byte array and reporting which digest algorithm it uses.
 */
package com.melrinia.security.pkix.crypto;

import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

public abstract interface DigestAdapter {
    public abstract byte[] digest(byte[] data);

    public abstract AlgorithmIdentifier getDigestAlgorithm();
}
