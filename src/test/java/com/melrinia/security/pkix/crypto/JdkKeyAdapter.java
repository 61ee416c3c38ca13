package com.melrinia.security.pkix.crypto;

import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * Test key: a JDK P-256 key pair signing with SHA256withECDSA (and hashing with SHA-256) through
 * the pkix adapter interfaces; {@link #certificate} is the certificate it answers for, if any.
 */
public class JdkKeyAdapter implements SignatureAdapter, DigestAdapter {

    public static final String ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2";

    public final KeyPair keys;

    public Certificate certificate;

    public JdkKeyAdapter() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        keys = g.generateKeyPair();
    }

    public byte[] sign(byte[] data) throws CryptoException {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(keys.getPrivate());
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("sign", e);
        }
    }

    public boolean verify(byte[] data, byte[] signature) throws CryptoException {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(keys.getPublic());
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("verify", e);
        }
    }

    public SubjectPublicKeyInfo getPublicKey() {
        try {
            return new SubjectPublicKeyInfo(keys.getPublic());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasCertificate() {
        return certificate != null;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public byte[] digest(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return new AlgorithmIdentifier(ECDSA_WITH_SHA256);
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return new AlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
    }
}
