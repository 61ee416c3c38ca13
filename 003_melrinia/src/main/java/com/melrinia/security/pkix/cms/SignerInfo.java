/*
 * Represents one signer's entry in CMS signed data: version, signer identifier, digest and
 * signature algorithms, signature value, and optional signed and unsigned attribute sets.
 * verifySignature matches the signer serial against the adapter's certificate, checks key usage,
 * compares the message-digest signed attribute with a fresh digest of the data, re-encodes the
 * signed attributes and hands them with the signature to the verify adapter.
 * verifySigningCertificate separately checks the signing-certificate-v2 attribute against a given
 * certificate. encode writes the fields back in schema order, with the attribute sets under [0]
 * and [1].
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.ext.UsageBits;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class SignerInfo extends PrimitiveBase {
    private final AsnInteger version;
    private final SignerIdentifier sid;
    private final AlgorithmIdentifier digestAlgorithm;
    /**
     * Null when the signer has no signed attributes. The verification methods and
     * getSignedAttributeByType read it without a null check, so they need it present.
     */
    private final AttributeSet2 signedAttributes;
    private final AlgorithmIdentifier signatureAlgorithm;
    private final OctetStringValue signature;
    /**
     * Not final because addUnsignedAttribute creates it on the first add.
     */
    private AttributeSet2 unsignedAttributes;
    public static final Decoder2 DECODER = new SignerInfoReader();

    public SignerInfo(AsnInteger version, SignerIdentifier sid, AlgorithmIdentifier digestAlgorithm, AttributeSet2 signedAttributes, AlgorithmIdentifier signatureAlgorithm, OctetStringValue signature, AttributeSet2 unsignedAttributes) {
        super(SignerInfo.class);
        // Both attribute sets are left out of the null check because either may be absent.
        PKIXUtils.verifyNotNull(new Object[]{version, sid, digestAlgorithm, signatureAlgorithm, signature});
        this.version = version;
        this.sid = sid;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
        this.signedAttributes = signedAttributes;
        this.unsignedAttributes = unsignedAttributes;
    }

    public AsnInteger getVersion() {
        return this.version;
    }

    public SignerIdentifier getSid() {
        return this.sid;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    public AttributeSet2 getSignedAttributes() {
        return this.signedAttributes;
    }

    public Attribute getSignedAttribute(int index) {
        Attribute attr = null;
        if (this.signedAttributes != null) {
            attr = this.signedAttributes.getAttributeAt(index);
        }
        return attr;
    }

    public Attribute getSignedAttributeByType(PolicyOid type) {
        // Returns the first attribute of the given type, or null. Unlike getSignedAttribute it has
        // no guard for a missing set, so hasSignedAttributes must be true first.
        return this.signedAttributes.getAttribute(type);
    }

    public boolean hasSignedAttributes() {
        return this.signedAttributes != null;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    public OctetStringValue getSignature() {
        return this.signature;
    }

    public AttributeSet2 getUnsignedAttributes() {
        return this.unsignedAttributes;
    }

    public void addUnsignedAttribute(Attribute attribute) {
        // The first add builds the set from this attribute, so the set is never created empty.
        if (this.unsignedAttributes == null) {
            this.unsignedAttributes = new AttributeSet2(attribute);
        } else {
            this.unsignedAttributes.addAttribute(attribute);
        }

    }

    public Attribute getUnsignedAttribute(int index) {
        Attribute attr = null;
        if (this.unsignedAttributes != null) {
            attr = this.unsignedAttributes.getAttributeAt(index);
        }

        return attr;
    }

    public boolean hasUnsignedAttributes() {
        return this.unsignedAttributes != null;
    }

    public boolean verifySignature(DigestAdapter digestAdapter, VerifyAdapter verifyAdapter, byte[] data) throws PKIXException {
        boolean verify = false;
        // The match uses only the serial number from the issuer-and-serial identifier.
        AsnInteger serial = this.sid.getIssuerAndSerialNumber().getSerialNumber();
        Certificate certificate = verifyAdapter.getCertificate();
        // A mismatch throws instead of returning false, so false can only come from the adapter's
        // verify call.
        if (certificate.getInfo().getSerialNumber().equals(serial)) {
            verify = this.verifySignatureValue(digestAdapter, verifyAdapter, data);
        } else {
            throw new PKIXException("User certificate not found");
        }

        return verify;
    }

    private boolean verifySignatureValue(DigestAdapter digestAdapter, VerifyAdapter verifyAdapter, byte[] data) throws PKIXException {
        if (verifyAdapter == null) {
            throw new PKIXException("VerifyAdapter not found");
        } else if (data == null) {
            throw new PKIXException("Data not found");
        } else {
            // Key usage is checked before any digest work, so a certificate without the digital
            // signature bit fails early.
            verifyKeyUsage(verifyAdapter.getCertificate());
            // Reads the first value of the message-digest signed attribute, which must be present.
            // Its raw value is decoded below as an octet string.
            Asn1Value messageDigestValue = (Asn1Value) this.getSignedAttributeByType(CmsOids.MESSAGE_DIGEST).getValues().getValue(0);

            OctetStringValue messageDigest;
            try {
                messageDigest = (OctetStringValue) messageDigestValue.decodeWith(OctetStringValue.DECODER);
            } catch (DecodingException e) {
                throw new PKIXException("Digest format.");
            }

            byte[] retrievedValue = digestAdapter.digest(data);
            byte[] expectedValue = messageDigest.getBytes();
            // The fresh digest of the data must match the stored one byte for byte. On a mismatch
            // both arrays are put into the exception message.
            if (!Arrays.equals(expectedValue, retrievedValue)) {
                throw new PKIXException((new StringBuilder()).append("Incorrect digest of data. ").append(PKIXUtils.arrayToString(expectedValue)).append(" --- ").append(PKIXUtils.arrayToString(retrievedValue)).toString());
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                try {
                    // The signed attributes are re-encoded under their own set tag, not the [0]
                    // tag used in encode, and the elements are written in stored order. The
                    // signature is verified over these bytes.
                    this.signedAttributes.encodeTo(this.signedAttributes.getTag(), outputStream);
                } catch (IOException e) {
                    throw new PKIXException("Bad signed attributes.", e);
                }

                // The signature octets are converted according to the adapter's signature
                // algorithm, and the adapter's boolean result is returned unchanged.
                return verifyAdapter.verify(outputStream.toByteArray(), CryptoConverter.signOctetString2Bytes(verifyAdapter.getSignatureAlgorithm(), this.signature));
            }
        }
    }

    public boolean verifySigningCertificate(DigestAdapter adapter, Certificate certificate) throws PKIXException {
        // Both arguments are required. The signing-certificate-v2 signed attribute must also
        // exist, because its first value is read without a check.
        PKIXUtils.verifyNotNull(new Object[]{adapter, certificate});
        Attribute signingCertificateV2Attribute = this.getSignedAttributeByType(CmsOids.SIGNING_CERTIFICATE_V2);
        Asn1Value signingCertificateValue = (Asn1Value) signingCertificateV2Attribute.getValues().getValue(0);

        SigningCertificateV2 signingCertificateV2;
        try {
            signingCertificateV2 = (SigningCertificateV2) signingCertificateValue.decodeWith(SigningCertificateV2.TEMPLATE);
        } catch (DecodingException e) {
            throw new PKIXException("Digest format.");
        }

        CertificateDigestInfo essCertIDv2 = signingCertificateV2.findCertId(certificate);
        // No certificate id matching this certificate is reported as false, not as an exception.
        if (essCertIDv2 == null) {
            return false;
        } else {
            AlgorithmIdentifier essCertIDv2DigestAlgorithm = essCertIDv2.getDigestAlgorithm();
            // A different digest algorithm also returns false, because the adapter's digest could
            // not be compared with the stored one.
            if (!essCertIDv2DigestAlgorithm.equals(adapter.getDigestAlgorithm())) {
                return false;
            } else {
                // The whole encoded certificate is digested. A differing digest throws with both
                // values, unlike the false returns above.
                byte[] certIDv2DigestExpected = adapter.digest(certificate.encode());
                byte[] certIDv2DigestActual = essCertIDv2.getDigest().getBytes();
                if (!Arrays.equals(certIDv2DigestActual, certIDv2DigestExpected)) {
                    throw new PKIXException((new StringBuilder()).append("Incorrect SigningCertificateV2. ").append(PKIXUtils.arrayToString(essCertIDv2.getDigest().getBytes())).append(" --- ").append(PKIXUtils.arrayToString(certIDv2DigestExpected)).toString());
                } else {
                    return true;
                }
            }
        }
    }

    public int getPresenceFlags() {
        // Bit 1 needs the content-type, signing-certificate-v2 and message-digest signed
        // attributes. If any is missing the result is 0 and no other bit is tested.
        boolean result = this.signedAttributes != null && this.signedAttributes.getAttribute(CmsOids.CONTENT_TYPE) != null && this.signedAttributes.getAttribute(CmsOids.SIGNING_CERTIFICATE_V2) != null && this.signedAttributes.getAttribute(CmsOids.MESSAGE_DIGEST) != null;
        if (!result) {
            return 0;
        } else {
            int flags = 1;
            // Example: the three base attributes plus content hint, plus unsigned content
            // reference and content identifier, give 1|2|8 = 11. Bit 4 needs all three of
            // signature policy id, ESS signing certificate v2 and authenticated attributes among
            // the unsigned ones.
            if (this.signedAttributes.getAttribute(CmsOids.CONTENT_HINT) != null) {
                flags |= 2;
            }

            if (this.unsignedAttributes != null && this.unsignedAttributes.getAttribute(CmsOids.SIGNATURE_POLICY_ID) != null && this.unsignedAttributes.getAttribute(CmsOids.ESS_SIGNING_CERTIFICATE_V2) != null && this.unsignedAttributes.getAttribute(CmsOids.SMIME_AUTHENTICATED_ATTRIBUTES) != null) {
                flags |= 4;
            }

            if (this.unsignedAttributes != null && this.unsignedAttributes.getAttribute(CmsOids.CONTENT_REFERENCE) != null && this.unsignedAttributes.getAttribute(CmsOids.CONTENT_IDENTIFIER) != null) {
                flags |= 8;
            }

            return flags;
        }
    }

    public Certificate findSignerCertificate(List certificates) {
        Certificate certificate = null;
        // Returns the first certificate whose serial equals the signer's, or null if none matches.
        // The list must be non-null and hold Certificate instances.
        AsnInteger serial = this.sid.getIssuerAndSerialNumber().getSerialNumber();

        for (Object cert : certificates) {
            Certificate candidate = (Certificate) cert;
            if (candidate.getInfo().getSerialNumber().equals(serial)) {
                certificate = candidate;
                break;
            }
        }

        return certificate;
    }

    public static SignerInfo fromBytes(byte[] data) throws PKIXException {
        SignerInfo result = null;
        // Decoding errors are wrapped in a PKIXException carrying the ASN.1 decoding code.
        try {
            result = (SignerInfo) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }

        return result;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream outputStream) throws IOException {
        ASN1Sequence sequence = new ASN1Sequence();
        sequence.addValue(this.version);
        sequence.addValue(this.sid);
        sequence.addValue(this.digestAlgorithm);
        // Each optional attribute set is written only when it is non-null, under [0] for signed
        // and [1] for unsigned attributes, around the fixed required fields.
        sequence.addTaggedIfPresent(Asn1Tag.valueOf(0L), this.signedAttributes);
        sequence.addValue(this.signatureAlgorithm);
        sequence.addValue(this.signature);
        sequence.addTaggedIfPresent(Asn1Tag.valueOf(1L), this.unsignedAttributes);
        sequence.encode(tag, outputStream);
    }

    public static void verifyKeyUsage(Certificate certificate) throws PKIXException {
        boolean[] extensionSource = certificate.getKeyUsage();
        if (extensionSource == null) {
            throw new PKIXException("Certificate key usage not specified");
        } else {
            // An empty key usage array or an unset digital signature bit rejects the certificate.
            // A missing extension throws with its own message above.
            if (extensionSource.length == 0 || !extensionSource[UsageBits.DIGITAL_SIGNATURE.getBitIndex()]) {
                throw new PKIXException("Illegal certificate key usage");
            }
        }
    }
}
