/*
 * Exposes a PrivateKey from a key storage through the SignatureAdapter interface. Verification is
 * refused outright. The public key and certificate are read from the private key's stored data on
 * each call, and any failure is turned into null or false. The digest and signature algorithm
 * identifiers are fixed, whatever the key holds, and signing is left to subclasses.
 */
package com.melrinia.security;

import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.util.Vector;

public abstract class DeviceSignatureAdapter implements SignatureAdapter {

    protected final PrivateKey privateKey;

    public DeviceSignatureAdapter(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Always throws, so a device-backed adapter can only be used on the signing side.
     */
    public boolean verify(byte[] value, byte[] signature) throws CryptoException {
        throw new CryptoException("Verify disabled for device");
    }

    public SubjectPublicKeyInfo getPublicKey() {
        try {
            // Rebuilt from the stored subject public key bytes on every call. Any exception,
            // including a parse error, yields null.
            return SubjectPublicKeyInfo.getInstance(privateKey.getSubjectPublicKeyBytes());
        } catch (Exception e) {
            // getInstance throws PKIXException undeclared, so it is caught with the storage's
            // KeyStorageException here.
            return null;
        }

    }

    public boolean hasCertificate() {
        Vector x509Certificates;
        try {
            x509Certificates = privateKey.getCertificates();
        } catch (KeyStorageException e) {
            // A storage failure is reported the same way as an empty certificate list.
            return false;
        }
        return x509Certificates != null && x509Certificates.size() > 0;
    }

    public Certificate getCertificate() {
        try {
            Vector x509Certificates = privateKey.getCertificates();
            if (x509Certificates != null && x509Certificates.size() > 0) {
                // Only the first stored certificate is parsed; any further entries are ignored.
                return Certificate.getInstance((byte[]) x509Certificates.firstElement());
            } else {
                return null;
            }
        } catch (KeyStorageException e) {
            // Both failure paths print the stack trace and fall through to null, so null can mean
            // either no certificate or an error.
            e.printStackTrace();
        } catch (PKIXException e) {
            e.printStackTrace();
        }
        return null;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        // A new identifier object is returned on each call.
        return new AlgorithmIdentifier(OidUA.PKI_GOST3411);
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return new AlgorithmIdentifier(OidUA.PKI_DSTU4145_PB_LE);
    }
}
