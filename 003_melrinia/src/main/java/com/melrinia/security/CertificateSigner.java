package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.core.DigitalSigner;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.PrivateKey2;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.security.SecureRandom;

/**
 * Signs with a private key held in memory (a file key store's key); the algorithm, the curve or
 * the GOST 34.310 parameters and the hash S-box come from the key's public key info, as
 * CertificateVerifier reads them, and a signature made here is in the form its verify takes.
 */
class CertificateSigner extends CertificateVerifier implements SignatureAdapter {

    private final Object engine;

    CertificateSigner(byte[] privateKey, AlgorithmIdentifier signatureAlgorithm, SubjectPublicKeyInfo publicKeyInfo)
            throws CryptoException {
        super(signatureAlgorithm, publicKeyInfo);
        final byte[] seed = new byte[40];
        new SecureRandom().nextBytes(seed);
        final SeededRandomGenerator random = new SeededRandomGenerator(seed);
        try {
            if (keyType == AsymmetricAlgorithm.DSTU4145) {
                final DSTU4145ECParams params = GepardManager.getDSTU4145EcParams(
                        publicKeyInfo.getAlgorithmIdentifier().getAlgorithm(),
                        GepardManager.getDSTU4145Params(publicKeyInfo.getAlgorithmIdentifier()));
                final DSTU4145Signer signer = new DSTU4145Signer();
                signer.initForSigning(new DSTU4145PrivateKey(params, Utils.truncatePrivateKey(privateKey, params)), random);
                engine = signer;
            } else {
                final Gost3410DomainParams params = GepardManager.getGOST3410Params(
                        GepardManager.getGOST3410Sequence(publicKeyInfo.getAlgorithmIdentifier()));
                final DigitalSigner signer = new DigitalSigner();
                signer.initSign(new PrivateKey2(params, Utils.truncatePrivateKey(privateKey, params)), random);
                engine = signer;
            }
        } catch (PKIXException e) {
            throw new CryptoException(e);
        }
    }

    CertificateSigner(byte[] privateKey, Certificate certificate) throws CryptoException {
        this(privateKey, certificate.getAlgorithmIdentifier(), certificate.getInfo().getSubjectPublicKeyInfo());
        this.certificate = certificate;
    }

    public byte[] sign(byte[] data) throws CryptoException {
        ((HashEngine) cipher).update(data, 0, data.length);
        final byte[] hash = ((HashEngine) cipher).digest();
        if (keyType == AsymmetricAlgorithm.DSTU4145) {
            return PKIXUtils.swap(((DSTU4145Signer) engine).generateSignature(hash));
        }
        return ((DigitalSigner) engine).generateSignature(PKIXUtils.swap(hash));
    }
}
