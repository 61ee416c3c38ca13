/*
 * Checks signatures against a subject public key, using one of two schemes chosen from the
 * signature algorithm's OID: DSTU 4145 or GOST 34.310, each with the GOST 34.311 hash. The
 * constructor parses the key parameters, builds a hash engine from the parameters' S-box, and sets
 * up a verifying signer. Both objects are kept in fields. verify() then hashes the data with the
 * stored engine and passes the digest to the stored signer. The two schemes reverse the byte order
 * of different inputs.
 */
package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.core.DigitalSigner;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.PrecomputedVerifier;
import com.melrinia.security.core.SBox;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.primitive.DSTU4145Params2;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

class CertificateVerifier
    implements
        VerifyAdapter {
    protected AsymmetricAlgorithm keyType;
    private SubjectPublicKeyInfo publicKeyInfo;
    protected Certificate certificate;

    /**
     * Holds the HashEngine in both branches. verify() casts it back to HashEngine, so storing any
     * other type here breaks verification.
     */
    protected Object cipher = null;
    private Object signer;
    private AlgorithmIdentifier signatureAlgorithm;
    private AlgorithmIdentifier digestAlgorithm;

    CertificateVerifier(AlgorithmIdentifier signatureAlgorithm, SubjectPublicKeyInfo publicKeyInfo) throws CryptoException {

        try {
            this.signatureAlgorithm = signatureAlgorithm;
            this.publicKeyInfo = publicKeyInfo;

            // The OID is matched by prefix with startsWith, and this test runs first. An OID that
            // starts with both prefixes therefore takes the DSTU 4145 branch.
            if (signatureAlgorithm.getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                keyType = AsymmetricAlgorithm.DSTU4145;
                digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);
                // The curve and S-box parameters come from the subject key's own algorithm
                // identifier, not from signatureAlgorithm.
                DSTU4145Params dstu4145Params = GepardManager.getDSTU4145Params(publicKeyInfo.getAlgorithmIdentifier());

                DSTU4145ECParams ecParams = GepardManager.getDSTU4145EcParams(publicKeyInfo.getAlgorithmIdentifier()
                        .getAlgorithm(), dstu4145Params);
                SBox sBox = GepardManager.getGOST28147CipherParams(dstu4145Params);
                HashEngine md = new HashEngine(sBox);

                // The engine is initialized once here and then reused by every verify() call on
                // this instance.
                md.init(new byte[32]);
                cipher = md;

                byte[] keyValue = GepardManager.getPublicKeyBytes(publicKeyInfo);
                // The DSTU 4145 key bytes are reversed before the key is built. verify() likewise
                // reverses the signature for this scheme.
                DSTU4145PublicKey wKey = new DSTU4145PublicKey(ecParams, PKIXUtils.swap(keyValue));
                DSTU4145Signer dstu4145Signer = new DSTU4145Signer();
                dstu4145Signer.initForVerifying(wKey);
                signer = dstu4145Signer;
            } else if (signatureAlgorithm.getAlgorithm().startsWith(OidUA.PKI_GOST34310_WITH_GOST34311)) {
                keyType = AsymmetricAlgorithm.GOST3410;
                digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);
                DSTU4145Params2 dstu4145Params2 = GepardManager.getGOST3410Sequence(publicKeyInfo.getAlgorithmIdentifier());

                Gost3410DomainParams ecParams = GepardManager.getGOST3410Params(dstu4145Params2);
                SBox sBox = GepardManager.getGOST28147CipherParams(dstu4145Params2);
                HashEngine md = new HashEngine(sBox);

                md.init(new byte[32]);
                cipher = md;

                byte[] keyValue = GepardManager.getPublicKeyBytes(publicKeyInfo);

                // Unlike the DSTU 4145 branch, the key bytes go in unreversed. verify() reverses
                // the digest for this scheme instead.
                PrecomputedVerifier wKey = new PrecomputedVerifier(ecParams, keyValue);
                DigitalSigner dstu4145Signer = new DigitalSigner();
                dstu4145Signer.initVerify(wKey);
                signer = dstu4145Signer;
            } else {
                throw new CryptoException("Unsupported algorithm");
            }
        } catch (PKIXException e) {
            // PKIX parsing failures are rethrown wrapped as CryptoException, so callers handle a
            // single exception type.
            throw new CryptoException(e);
        }

    }

    /**
     * The algorithm comes from the subject key's algorithm identifier, not from the certificate's
     * own (issuer's) signature algorithm. The certificate is stored only after the delegated
     * constructor succeeds.
     */
    CertificateVerifier(Certificate certificate) throws CryptoException {
        this(certificate.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier(), certificate.getInfo().getSubjectPublicKeyInfo());
        this.certificate = certificate;
    }

    /**
     * Each call feeds the data to the shared engine held in cipher and takes its digest.
     * Concurrent calls on one instance would interleave their updates in that engine.
     */
    public boolean verify(byte[] value, byte[] signature) throws CryptoException {
        if (keyType == AsymmetricAlgorithm.DSTU4145) {
            ((HashEngine) cipher).update(value, 0, value.length);
            byte[] bytes = ((HashEngine) cipher).digest();
            // DSTU 4145 gets the digest as computed and the signature in reversed byte order.
            return ((DSTU4145Signer) signer).verifySignature(bytes, PKIXUtils.swap(signature));
        }
        else if (keyType == AsymmetricAlgorithm.GOST3410) {
            ((HashEngine) cipher).update(value, 0, value.length);
            byte[] bytes = ((HashEngine) cipher).digest();
            // GOST 34.310 gets the digest in reversed byte order and the signature as given.
            return ((DigitalSigner) signer).verifySignature(PKIXUtils.swap(bytes), signature);
        }
        else {
            // Both constructors either set keyType or throw, so this branch is reached only if a
            // subclass changes the protected field.
            throw new CryptoException("Verify context does not inited.");
        }
    }

    public com.melrinia.security.pkix.x509.SubjectPublicKeyInfo getPublicKey() {
        return publicKeyInfo;
    }

    /**
     * True only for instances built through the Certificate constructor.
     */
    public boolean hasCertificate() {
        return certificate != null;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }
}
