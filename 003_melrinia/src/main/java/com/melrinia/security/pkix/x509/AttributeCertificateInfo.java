/*
 * Holds the body of an attribute certificate as nine ASN.1 fields and writes them out as one
 * sequence. Seven of the fields are required: both constructors and their setters pass them to
 * PKIXUtils.verifyNotNull. The short constructor fills the first field with the v2 version
 * integer. The last two fields, issuerUniqueId and signatureValue, are not set by any constructor
 * and change only through their setters. Byte arrays are read through the shared DECODER, and
 * encode writes the fields in a fixed order.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AttributeSet2;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Attribute Certificate (AC) is a digitally signed data structure that binds together
 * a set of Privileges or Rights to an Entity.
 */
public class AttributeCertificateInfo extends PrimitiveBase {

    /**
     * Holds the version integer: the short constructor sets it to v2, and encode writes it first.
     */
    private AsnInteger holder;
    private TripleSequence serialNumber;
    private AttCertIssuer issuer;
    private AlgorithmIdentifier signature;
    private AsnInteger validityPeriod;
    private DualSequence attributes;
    private AttributeSet2 extensions;
    /**
     * Optional: no constructor sets it, and its setter does no null check; encode adds it through
     * addOptional.
     */
    private BitString issuerUniqueId;
    private Extensions signatureValue;

    public AttributeCertificateInfo(TripleSequence serialNumber,
                               AttCertIssuer issuer,
                               AlgorithmIdentifier signature,
                               AsnInteger validityPeriod,
                               DualSequence attributes,
                               AttributeSet2 extensions) {
        // Delegates with the v2 version integer, so callers supply only the six content fields,
        // and the null checks run once in the full constructor.
        this(Version.v2.toAsn1Integer(), serialNumber, issuer, signature, validityPeriod, attributes, extensions);
    }

    /**
     * All arguments are required.
     *
     * @param holder version number of the attribute certificate
     */
    public AttributeCertificateInfo(AsnInteger holder, TripleSequence serialNumber,
                               AttCertIssuer issuer,
                               AlgorithmIdentifier signature,
                               AsnInteger validityPeriod,
                               DualSequence attributes,
                               AttributeSet2 extensions) {
        super(AttributeCertificateInfo.class);
        // Runs before any field is assigned; the two optional fields are not part of this check
        // because they stay unset here.
        PKIXUtils.verifyNotNull(holder, serialNumber, issuer, signature, validityPeriod, attributes, extensions);
        this.holder = holder;
        this.serialNumber = serialNumber;
        this.issuer = issuer;
        this.signature = signature;
        this.validityPeriod = validityPeriod;
        this.attributes = attributes;
        this.extensions = extensions;
    }

    public AsnInteger getHolder() {
        return holder;
    }

    public void setHolder(AsnInteger holder) {
        // Each of the seven required fields is passed to the same null check in its setter, so the
        // rule holds after construction too.
        PKIXUtils.verifyNotNull(holder);
        this.holder = holder;
    }

    public TripleSequence getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(TripleSequence serialNumber) {
        PKIXUtils.verifyNotNull(serialNumber);
        this.serialNumber = serialNumber;
    }

    /**
     * The Attribute Authority (AA) that signed the attribute certificate.
     *
     * @return the issuer
     */
    public AttCertIssuer getIssuer() {
        return issuer;
    }

    public void setIssuer(AttCertIssuer issuer) {
        PKIXUtils.verifyNotNull(issuer);
        this.issuer = issuer;
    }

    /**
     * The algorithm identifier of the algorithm that is used to sign the ACInfo
     *
     * @return the AlgorithmIdentifier instance
     */
    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    public void setSignature(AlgorithmIdentifier signature) {
        PKIXUtils.verifyNotNull(signature);
        this.signature = signature;
    }

    public AsnInteger getValidityPeriod() {
        return validityPeriod;
    }

    public void setValidityPeriod(AsnInteger validityPeriod) {
        PKIXUtils.verifyNotNull(validityPeriod);
        this.validityPeriod = validityPeriod;
    }

    public DualSequence getAttributes() {
        return attributes;
    }

    public void setAttributes(DualSequence attributes) {
        PKIXUtils.verifyNotNull(attributes);
        this.attributes = attributes;
    }

	public AttributeSet2 getExtensions() {
        return extensions;
    }

    public void setExtensions(AttributeSet2 extensions) {
        PKIXUtils.verifyNotNull(extensions);
        this.extensions = extensions;
    }

    /**
     * Optional issuer unique identifier.
     *
     * @return the identifier or null
     */
    public BitString getIssuerUniqueId() {
        return issuerUniqueId;
    }

    public void setIssuerUniqueId(BitString issuerUniqueId) {
        // There is no null check here, so passing null clears the optional identifier.
        this.issuerUniqueId = issuerUniqueId;
    }

    public Extensions getSignatureValue() {
        return signatureValue;
    }

    public void setSignatureValue(Extensions signatureValue) {
        this.signatureValue = signatureValue;
    }

    public static final Decoder2 DECODER = new AttributeCertificateInfoDecoder();

    public static AttributeCertificateInfo decode(byte[] value) throws PKIXException {
        try {
            // BerUtil runs DECODER over the byte array, and the cast expects that decoder to
            // return this class.
            return (AttributeCertificateInfo) BerUtil.decode(DECODER, value);
        } catch (DecodingException e) {
            // A decoding failure is rethrown as a PKIXException with the INCORRECT_DECODING_ASN1
            // code, and the original exception is kept as its cause.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag klass, OutputStream _out) throws IOException {
        // Fields go in a fixed order: version integer, serialNumber, issuer, signature,
        // validityPeriod, attributes and extensions, then the two optional fields; reordering
        // these lines changes the encoded bytes.
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(holder);
        seq.add(serialNumber);
        seq.add(issuer);
        seq.add(signature);
        seq.add(validityPeriod);
        seq.add(attributes);
        seq.add(extensions);
        // The optional fields come last and go through addOptional.
        seq.addOptional(issuerUniqueId);
        seq.addOptional(signatureValue);
        // The caller's tag applies to the whole sequence, not to a single field.
        seq.encode(klass, _out);
    }

}
