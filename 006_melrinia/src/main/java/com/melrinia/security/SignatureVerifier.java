/*
 * Checks signatures in two ways: detached data and signature bytes against a certificate or a
 * SubjectPublicKeyInfo, or a CMS SignedData message checked against certificates taken from the
 * message or given by the caller. Each path gets its verify adapters, and for CMS its digest
 * adapters, from GepardManager. The methods report errors differently: some print the exception
 * and return false, others rethrow it as an IllegalStateException.
 */
package com.melrinia.security;

import com.melrinia.security.pkix.cms.CmsObjectIdentifiers;
import com.melrinia.security.pkix.cms.ContentInfo2;
import com.melrinia.security.pkix.cms.SignedData;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SignatureVerifier {

    public static boolean verifyWithCertificate(byte[] certificateBytes,
                                                byte[] data,
                                                byte[] signature) {
        boolean result = false;

        try {
            Certificate cert = Certificate.getInstance(certificateBytes);
            // The signature goes through PKIXUtils.swap before verification, the same step
            // Gost3411DigestAdapter applies to its digests. Only PKIXException is caught here, so
            // any other runtime failure reaches the caller.
            result = GepardManager.getVerifyAdapter(cert).verify(data, PKIXUtils.swap(signature));
        } catch (PKIXException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean verifyWithPublicKeyInfo(byte[] publicKeyInfoBytes,
                                                  byte[] data,
                                                  byte[] signature) {
        boolean result = false;

        try {
            SubjectPublicKeyInfo publicKeyInfo =
                    SubjectPublicKeyInfo.getInstance(publicKeyInfoBytes);
            // The AlgorithmIdentifier is rebuilt from the key's algorithm OID alone, so this
            // argument does not carry any parameters from the key info.
            result = GepardManager.getVerifyAdapter(
                            new AlgorithmIdentifier(publicKeyInfo.getAlgorithmIdentifier().getAlgorithm()),
                            publicKeyInfo)
                    .verify(data, PKIXUtils.swap(signature));
        } catch (PKIXException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean verifyCmsWithIssuers(byte[] data) {
        try {
        ContentInfo2 contentInfo = ContentInfo2.parseContentInfo(data);
        SignedData signedData = contentInfo.getSignedData();
        List certificates = signedData.getIssuersCertificates();
        // Entry i of each vector belongs to certificate i, so the two vectors stay parallel for
        // verifyInternalData.
        Vector digestAdapters = new Vector(certificates.size());
        Vector verifyAdapters = new Vector(certificates.size());

        int i = 0;
        for ( i = 0; i < certificates.size(); i++) {
            Certificate certificate = (Certificate) certificates.get(i);
            if (certificate == null) {
                throw new PKIXException("User certificate does not found");
            }
            // Every signer gets the default GOST 34.11 digest adapter whatever its certificate
            // says. verifyCmsWithCertificates instead takes the digest adapter from each
            // certificate.
            digestAdapters.add(GepardManager.getDefaultGOST3411DigestAdapter());
            verifyAdapters.add(GepardManager.getVerifyAdapter(certificate));
        }

        return signedData.verifyInternalData(digestAdapters, verifyAdapters);

    } catch (Exception e) {
        // Only the message survives; the type and stack trace of the original exception are lost.
        throw new IllegalStateException(e.getMessage());
    }
    }

    public static boolean verifyCms(byte[] certificateBytes, byte[] data) {
        try {
            ContentInfo2 contentInfo = ContentInfo2.parseContentInfo(data);
            SignedData signedData = contentInfo.getSignedData();
            Certificate certificate = Certificate.getInstance(certificateBytes);
            // Single adapters are passed here rather than vectors, for the one certificate the
            // caller supplied.
            return signedData.verifyInternalData(GepardManager.getDefaultGOST3411DigestAdapter(),
                    GepardManager.getVerifyAdapter(certificate));

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }

    }
    
    /**
     * All certificates are parsed before the message, so a bad certificate fails first. An empty
     * array gives empty adapter vectors.
     */
    public static boolean verifyCmsWithCertificates(byte[][] certificatesBytes, byte[] data){
        boolean result = false;
        try {
            List certificates = new ArrayList();
            for(int i = 0; i < certificatesBytes.length; i++){
                certificates.add(Certificate.getInstance(certificatesBytes[i]));
            }
            
            ContentInfo2 contentInfo = ContentInfo2.parseContentInfo(data);
            // This exception is thrown inside the try and caught below, so a message that is not
            // signed data also yields false.
            if(!contentInfo.getContentType().equals(CmsObjectIdentifiers.ID_SIGNED_DATA)){
                throw new IllegalArgumentException("ContentInfo must be SIGNED_DATA type");
            }
            SignedData signedData = (SignedData) contentInfo.getContent();
            Vector digestAdapters = new Vector(certificates.size());
            Vector verifyAdapters = new Vector(certificates.size());

            int i = 0;
            for (i = 0; i < certificates.size(); i++) {
                Certificate certificate = (Certificate) certificates.get(i);
                if (certificate == null) {
                    throw new PKIXException("User certificate does not found");
                }
                digestAdapters.add(GepardManager.getDigestAdapter(certificate));
                verifyAdapters.add(GepardManager.getVerifyAdapter(certificate));
            }

            result = signedData.verifyInternalData(digestAdapters, verifyAdapters);
        } catch (Exception e){
            // Any failure, whether in parsing, the content-type check or verification, is printed
            // and reported as false.
            e.printStackTrace();
        }
        return result;
    }
}
