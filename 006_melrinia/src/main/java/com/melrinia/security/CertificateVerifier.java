/*
 * Verifies signatures against a certificate's subject public key, using either the DSTU4145 or the
 * GOST3410 scheme. The constructor reads the algorithm identifier and builds a hash from GOST
 * 28147 cipher parameters taken from the key's domain parameters. It then decodes the raw public
 * key, starts a matching verifier engine and records which scheme it chose. verify hashes the
 * input in one pass and passes the digest and signature to that engine, reversing a different
 * operand for each scheme. The other methods return what the constructor stored.
 */
package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.core.DSTU4145DomainParams;
import com.melrinia.security.core.OutputSink;
import com.melrinia.security.core.Dstu4145EcPublicKey;
import com.melrinia.security.core.Dstu4145Verifier;
import com.melrinia.security.core.StreamCipherSink;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.primitive.DSTU4145Parameters;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

class CertificateVerifier implements VerifyAdapter {
    /**
     * digester and verifierEngine are typed Object, and verify casts them according to
     * algorithmType. So each constructor branch must store a StreamCipherSink plus the engine
     * class that matches the type it records.
     */
    protected Object digester = null;
    protected SignatureType algorithmType;
    protected Certificate certificate;
    private Object verifierEngine;
    private SubjectPublicKeyInfo publicKeyInfo;
    private AlgorithmIdentifier signatureAlgorithm;
    private AlgorithmIdentifier digestAlgorithm;


    private CertificateVerifier(AlgorithmIdentifier signAlg, SubjectPublicKeyInfo publicKey) throws CryptoException {
        try {

            signatureAlgorithm = signAlg;
            publicKeyInfo = publicKey;

            // The first branch whose checkParentBranch test passes decides the scheme. An
            // identifier that matches neither branch ends in CryptoException.
            if (signatureAlgorithm.getAlgorithm().checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                algorithmType = SignatureType.DSTU4145;
                digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);
                DSTU4145Params dstuParams = GepardManager.getDSTU4145Params(publicKey.getAlgorithmIdentifier());
                // Both the curve parameters and the hash's cipher parameters come from the same
                // decoded dstuParams, so the hash and the key share one set of domain parameters.
                DSTU4145ECParams ecParams = GepardManager.getDSTU4145EcParams(publicKey.getAlgorithmIdentifier().getAlgorithm(), dstuParams);
                OutputSink cipherParams = GepardManager.getGOST28147CipherParams(dstuParams);
                // The hash is created and initialised here, once, before verify feeds any data
                // into it.
                StreamCipherSink hash = new StreamCipherSink(cipherParams);
                hash.init(new byte[32]);
                digester = hash;
                byte[] rawKey = GepardManager.getPublicKeyBytes(publicKey);
                // DSTU 4145 keys are stored in reversed byte order
                Dstu4145EcPublicKey dstuPubKey = new Dstu4145EcPublicKey(ecParams, PKIXUtils.swap(rawKey));
                Dstu4145Verifier engine = new Dstu4145Verifier();
                engine.initVerify(dstuPubKey);
                verifierEngine = engine;
            } else if (signatureAlgorithm.getAlgorithm().checkParentBranch(OidUA.PKI_GOST34310_WITH_GOST34311)) {
                algorithmType = SignatureType.GOST3410;
                digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);
                // This path decodes its own parameter sequence and, unlike the DSTU4145 path,
                // gives the raw key bytes to the key without swapping them.
                DSTU4145Parameters gost3410_params = GepardManager.getGOST3410Sequence(publicKey.getAlgorithmIdentifier());
                DSTU4145DomainParams dstuParams =  GepardManager.getGOST3410Params(gost3410_params);
                OutputSink cipherParams = GepardManager.getGOST28147CipherParams(gost3410_params);
                StreamCipherSink hash = new StreamCipherSink(cipherParams);
                hash.init(new byte[32]);
                digester = hash;
                byte[] rawKey = GepardManager.getPublicKeyBytes(publicKey);
                DSTU4145PublicKey gost3410_key = new DSTU4145PublicKey(dstuParams, rawKey);
                DSTU4145Signer engine = new DSTU4145Signer();
                engine.initVerify(gost3410_key);
                verifierEngine = engine;
            } else {
                throw new CryptoException("Unsupported algorithm");
            }
        } catch (PKIXException ex) {
            // Failures from the PKIX helpers reach callers as CryptoException.
            throw new CryptoException(ex);
        }
    }


    CertificateVerifier(Certificate cert) throws CryptoException {
        // The subject key's algorithm selects the branch, and the key parameters also come from the
        // subject key info.
        this(cert.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier(), cert.getInfo().getSubjectPublicKeyInfo());
        certificate = cert;
    }


    @Override
    public boolean verify(byte[] indata, byte[] signature) throws CryptoException {
        // Both schemes hash the whole input with one update followed by doFinal before verifying.
        // They differ only in which operand is byte-reversed.
        if (algorithmType == SignatureType.DSTU4145) {
            ((StreamCipherSink) digester).update(indata, 0, indata.length);
            byte[] digest = ((StreamCipherSink) digester).doFinal();
            // For DSTU4145 the signature is reversed, and the digest is passed as produced.
            return ((Dstu4145Verifier) verifierEngine).verifySignature(digest, PKIXUtils.swap(signature));
        } else if (algorithmType == SignatureType.GOST3410) {
            ((StreamCipherSink) digester).update(indata, 0, indata.length);
            byte[] digest = ((StreamCipherSink) digester).doFinal();
            // For GOST3410 the digest is reversed instead, and the signature is passed unchanged.
            return ((DSTU4145Signer) verifierEngine).verifySignature(PKIXUtils.swap(digest), signature);

        }
        throw new CryptoException("Verify context does not inited.");
    }


    @Override
    public SubjectPublicKeyInfo getPublicKey() {
        return publicKeyInfo;
    }


    @Override
    public boolean hasCertificate() {
        return (certificate != null);
    }


    @Override
    public Certificate getCertificate() {
        return certificate;
    }


    @Override
    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }


    @Override
    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }
}
