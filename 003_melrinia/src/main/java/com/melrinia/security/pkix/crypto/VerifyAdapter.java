package com.melrinia.security.pkix.crypto;

import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

/**
 * A public key (with its certificate, when there is one) that verifies signatures.
 */
public interface VerifyAdapter {

    boolean verify(byte[] data, byte[] signature) throws CryptoException;

    SubjectPublicKeyInfo getPublicKey();

    boolean hasCertificate();

    Certificate getCertificate();

    AlgorithmIdentifier getSignatureAlgorithm();

    AlgorithmIdentifier getDigestAlgorithm();
}
