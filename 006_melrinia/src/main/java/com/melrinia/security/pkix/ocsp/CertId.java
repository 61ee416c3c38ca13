package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Соответствие идентификатора сертификата.
 * </p>
 * <p>
 * (в {@link TbsRequest} для однозначной идентификации сертификата)
 * </p>
 * 
 * <p>
 * Описание полей:
 * <ol>
 * <li>hashAlgorithm - алгоритм хэширования.</li>
 * <li>issuerNameHash - хэш DN эмитента сертификата.</li>
 * <li>issuerKeyHash - хэш открытого ключа эмитента сертификата.</li>
 * <li>serialNumber - серийный номер сертификата.</li>
 * </ol>
 * 
 */
public class CertId extends PrimitiveBase {
    /** @exclude */
    public static final Decoder2 DECODER = new ResponseEnvelopeParser();

    /** @see #getHashAlgorithm() */
    private AlgorithmIdentifier hashAlgorithm;
    /** @see #getIssuerNameHash() */
    private OctetStringValue issuerNameHash;
    /** @see #getIssuerKeyHash() */
    private OctetStringValue issuerKeyHash;
    /** @see #getSerialNumber() */
    private AsnInteger serialNumber;

    /**
     * Создание объекта.
     * 
     * @param hashAlgorithm
     *            алгоритм хеширования.
     * @param issuerNameHash
     *            дайджест DN издателя.
     * @param issuerKeyHash
     *            дайджест ключа издателя.
     * @param serialNumber
     *            серийный номер сертификата.
     */
    public CertId(final AlgorithmIdentifier hashAlgorithm, final OctetStringValue issuerNameHash, final OctetStringValue issuerKeyHash,
            final AsnInteger serialNumber) {
        // Every field is mandatory. The null check runs before any field is assigned, so a partly
        // filled object is never kept.
        super(CertId.class);
        debug("hashAlg = " + hashAlgorithm + ", issNameHash = " + issuerNameHash + ", issPKHash = " + issuerKeyHash + ", serialNumber = "
                + serialNumber);

        PKIXUtils.verifyNotNull(hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber);
        this.hashAlgorithm = hashAlgorithm;
        this.issuerNameHash = issuerNameHash;
        this.issuerKeyHash = issuerKeyHash;
        this.serialNumber = serialNumber;
    }

    /**
     * Конструктор с использованием объекта {@link DigestAdapter}, устанавливающего дайджесты.
     * 
     * @param digestAdapter
     *            адаптер дайджеста.
     * @param issuerCert
     *            сертификат издателя, используемый для формирования дайджеста.
     * @param endEntityCert
     *            точный идентифицируемый сертификат.
     */
    public CertId(final DigestAdapter digestAdapter, final Certificate issuerCert, final Certificate endEntityCert) {
        super(CertId.class);
        debug("digestAdapter = " + digestAdapter + ", issuer = " + issuerCert + ", subject = " + endEntityCert);
        PKIXUtils.verifyNotNull(digestAdapter, issuerCert, endEntityCert);

        // The algorithm identifier comes from the same adapter that computes the hashes, so the
        // stored algorithm always matches the digests.
        this.hashAlgorithm = digestAdapter.getDigestAlgorithm();

        // The issuer name hash is taken over the encoded subject DN of the issuer certificate, not
        // over the end-entity certificate's issuer field.
        final byte[] nameHash = digestAdapter.digest(issuerCert.getInfo().getSubject().encode());
        // The key hash covers only the public key bytes from the issuer's SubjectPublicKeyInfo,
        // not the whole structure with its algorithm.
        final byte[] keyHash = digestAdapter.digest(issuerCert.getInfo().getSubjectPublicKeyInfo().getPublicKeyBytes());

        this.issuerNameHash = new OctetStringValue(nameHash);
        this.issuerKeyHash = new OctetStringValue(keyHash);
        // The serial number is the only field taken from the end-entity certificate. The issuer
        // certificate supplies both hashes.
        this.serialNumber = endEntityCert.getInfo().getSerialNumber();
    }

    /**
     * @return the hashAlgorithm
     */
    public AlgorithmIdentifier getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    /**
     * @param hashAlgorithm
     *            the hashAlgorithm to set
     */
    public void setHashAlgorithm(final AlgorithmIdentifier hashAlgorithm) {
        this.debug("hashAlg = " + hashAlgorithm);
        PKIXUtils.verifyNotNull(hashAlgorithm);

        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * @return the issuerNameHash
     */
    public OctetStringValue getIssuerNameHash() {
        return this.issuerNameHash;
    }

    /**
     * @param issuerNameHash
     *            the issuerNameHash to set
     */
    public void setIssuerNameHash(final OctetStringValue issuerNameHash) {
        this.debug("issNameHash = " + issuerNameHash);
        PKIXUtils.verifyNotNull(issuerNameHash);

        this.issuerNameHash = issuerNameHash;
    }

    /**
     * @return the issuerKeyHash
     */
    public OctetStringValue getIssuerKeyHash() {
        return this.issuerKeyHash;
    }

    /**
     * @param issuerKeyHash
     *            the issuerKeyHash to set
     */
    public void setIssuerKeyHash(final OctetStringValue issuerKeyHash) {
        this.debug("issPKHash = " + issuerKeyHash);
        PKIXUtils.verifyNotNull(issuerKeyHash);

        this.issuerKeyHash = issuerKeyHash;
    }

    /**
     * @return the serialNumber
     */
    public AsnInteger getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * @return the serialNumber (bytes as string)
     */
    public String getSerialNumberString() {
        // Gives the serial number's byte form as a string, which can be used to compare serials
        // without going through the numeric value.
        return PKIXUtils.arrayToString(this.serialNumber.toByteArray());
    }

    /**
     * @param serialNumber
     *            the serialNumber to set
     */
    public void setSerialNumber(final AsnInteger serialNumber) {
        this.debug("serialNumber = " + serialNumber);
        PKIXUtils.verifyNotNull(serialNumber);

        this.serialNumber = serialNumber;
    }

    /** {@inheritDoc} */
    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();

        // The fields are written in a fixed order: algorithm, name hash, key hash, serial. A
        // decoder reading by position expects exactly this order.
        enc.add(this.hashAlgorithm);
        enc.add(this.issuerNameHash);
        enc.add(this.issuerKeyHash);
        enc.add(this.serialNumber);

        enc.encode(tag, os);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "CertID [hashAlg=" + this.hashAlgorithm + ", issNameHash=" + this.issuerNameHash + ", issPKHash=" + this.issuerKeyHash
                + ", serialNumber=" + this.serialNumber + "]";
    }
}
