package com.melrinia.security.pkix.crypto;

import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

/**
 * A content cipher for CMS enveloped data, with the algorithm it stands for.
 */
public interface CipherAdapter {

    byte[] encrypt(byte[] data) throws CryptoException;

    byte[] decrypt(byte[] data) throws CryptoException;

    AlgorithmIdentifier getCipherAlgorithm();
}
