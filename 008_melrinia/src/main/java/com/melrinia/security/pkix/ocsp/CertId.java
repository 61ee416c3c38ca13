package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.RequestKey;
import com.melrinia.crl.Sequence;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.primitive.EncodableObject;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class for parsing/encoding X509 CertId
 * 
 * <pre>
 *    CertID          ::=     SEQUENCE {
 *         hashAlgorithm       AlgorithmIdentifier,
 *         issuerNameHash      OCTET STRING, -- Hash of Issuer's DN
 *         issuerKeyHash       OCTET STRING, -- Hash of Issuers public key
 *         serialNumber        CertificateSerialNumber }
 * </pre>
 * 
 */
public class CertId extends EncodableObject {

    private AlgorithmIdentifier hashAlg;
    private HashValue issNameHash;
    private HashValue issPKHash;
    private RequestKey serialNumber;

    public static final TagTypeMap TEMPLATE = new CertIdParser();

    /**
     * Create an object with the given values
     * 
     * @param hashAlg
     *            algorithm ID
     * @param issNameHash
     *            hash of issuer's DN
     * @param issPKHash
     *            hash of issuer's public key
     * @param serialNumber
     *            serial number
     */
    public CertId(final AlgorithmIdentifier hashAlg,
            final HashValue issNameHash,
            final HashValue issPKHash, final RequestKey serialNumber) {
        super(CertId.class);
        trace("hashAlg = " + hashAlg + ", issNameHash = " + issNameHash
               + ", issPKHash = " + issPKHash + ", serialNumber = "
               + serialNumber);
        // All four fields are required, and the setters keep them non-null afterwards.
        PKIXUtils.verifyNotNull(hashAlg, issNameHash, issPKHash, serialNumber);
        this.hashAlg = hashAlg;
        this.issNameHash = issNameHash;
        this.issPKHash = issPKHash;
        this.serialNumber = serialNumber;
    }

    /**
     * Create object of issuer and subject certificate. The certificates parts
     * uses for calculate hash of issuer name, issuer public key and take
     * serial number from subject
     * 
     * @param digestAdapter
     *            the adapter, that performs digest
     * @param issuer
     *            issuer's certificate
     * @param subject
     *            subject's certificate
     */
    public CertId(final DigestAdapter digestAdapter,
            final Certificate issuer, final Certificate subject) {
        super(CertId.class);
        trace("digestAdapter = " + digestAdapter + ", issuer = "
               + issuer + ", subject = " + subject);
        PKIXUtils.verifyNotNull(digestAdapter, issuer, subject);
        // The hash algorithm recorded here must be the one used for both digests below, or a
        // responder will not match the id.
        hashAlg = digestAdapter.getDigestAlgorithm();
        // The issuer name hash is taken over the encoded subject name of the issuer certificate,
        // which is the name that appears as issuer in the subject certificate.
        final byte[] issNameHash = digestAdapter.digest(issuer
                .getInfo().getSubject().encode());
        // The key hash covers the issuer's raw public key bytes from its SubjectPublicKeyInfo, not
        // the whole encoded structure.
        final byte[] issPKHash = digestAdapter.digest(issuer
                .getInfo().getSubjectPublicKeyInfo().getPublicKeyBytes());
        this.issNameHash = new HashValue(issNameHash);
        this.issPKHash = new HashValue(issPKHash);
        // The serial comes from the subject certificate while both hashes come from the issuer, so
        // swapping the two arguments gives a wrong id without any error.
        serialNumber = subject.getInfo().getSerialNumber();
    }

    /**
     * @return the hashAlg
     */
    public AlgorithmIdentifier getHashAlg() {
        return hashAlg;
    }

    /**
     * @param hashAlg
     *            the algorithm Identifier to set
     */
    public void setHashAlg(final AlgorithmIdentifier hashAlg) {
        trace("hashAlg = " + hashAlg);
        PKIXUtils.verifyNotNull(hashAlg);
        this.hashAlg = hashAlg;
    }

    /**
     * @return the issNameHash
     */
    public HashValue getIssNameHash() {
        return issNameHash;
    }

    /**
     * @param issNameHash
     *            the issuer's name hash to set
     */
    public void setIssNameHash(final HashValue issNameHash) {
        trace("issNameHash = " + issNameHash);
        PKIXUtils.verifyNotNull(issNameHash);
        this.issNameHash = issNameHash;
    }

    /**
     * @return the issPKHash
     */
    public HashValue getIssPKHash() {
        return issPKHash;
    }

    /**
     * @param issPKHash
     *            the issuer's public key hash to set
     */
    public void setIssPKHash(final HashValue issPKHash) {
        trace("issPKHash = " + issPKHash);
        PKIXUtils.verifyNotNull(issPKHash);
        this.issPKHash = issPKHash;
    }

    /**
     * @return the serialNumber
     */
    public RequestKey getSerialNumber() {
        return serialNumber;
    }

    /**
     * Get serial number as string
     * 
     * @return serial number string
     */
    public String getSerialNumberString() {
        // The serial number is rendered from its raw byte array form.
        return PKIXUtils
                .arrayToString(serialNumber.toByteArray());
    }

    /**
     * @param serialNumber
     *            the serialNumber to set
     */
    public void setSerialNumber(final RequestKey serialNumber) {
        trace("serialNumber = " + serialNumber);
        PKIXUtils.verifyNotNull(serialNumber);
        this.serialNumber = serialNumber;
    }

    @Override
    public void encode(final Asn1Tag header, final OutputStream output)
            throws IOException {
        final Sequence seq = new Sequence();
        // Fields are written in CertID order: algorithm, name hash, key hash, serial; this order
        // must match the definition above and CertIdParser.
        seq.add(hashAlg);
        seq.add(issNameHash);
        seq.add(issPKHash);
        seq.add(serialNumber);
        seq.encode(header, output);
    }

    @Override
    public String toString() {
        return "CertID [hashAlg=" + hashAlg + ", issNameHash=" + issNameHash
                + ", issPKHash=" + issPKHash + ", serialNumber=" + serialNumber
                + "]";
    }

}
