/*
 * Factory contract that hands out digest, verification and signing adapters. Verifiers are built
 * from either a bare public key info or a certificate, and signers pair a private key with one of
 * those.
 */
package com.melrinia.security.pkix.crypto;

import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.security.PrivateKey;

public abstract interface JCACryptoManager {
    public abstract DigestAdapter initDigest();

    public abstract VerifyAdapter initVerify(SubjectPublicKeyInfo publicKeyInfo);

    public abstract VerifyAdapter initVerify(Certificate certificate);

    public abstract SignatureAdapter initSign(PrivateKey privateKey, SubjectPublicKeyInfo publicKeyInfo);

    public abstract SignatureAdapter initSign(PrivateKey privateKey, Certificate certificate);
}
