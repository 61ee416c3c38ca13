package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * signingCert is required and the setter keeps it non-null; revocationRefs is optional and is left
 * out of the encoding when null.
 */
public class SigningCertRefs extends TaggedPrimitive {
    private HashAlgAndValue signingCert;
    private CrlOcspRef revocationRefs;
    /**
     * The decoder type's name differs from the class name; fromBytes relies on it producing a
     * SigningCertRefs, or the cast fails.
     */
    public static final ASN1Decoder DECODER = new SignatureQualifierDecoder();

    public SigningCertRefs(HashAlgAndValue signingCert) {
        super(SigningCertRefs.class);
        PKIXUtils.verifyNotNull(signingCert);
        this.signingCert = signingCert;
    }

    public static SigningCertRefs fromBytes(byte[] array) throws PKIXException {
        try {
            return (SigningCertRefs) ASN1Decoder2.decodeBytes(DECODER, array);
        } catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }

    public HashAlgAndValue getSigningCert() {
        return signingCert;
    }

    public void setSigningCert(HashAlgAndValue signingCert) {
        // Unlike the other setters here, this check keeps the required field non-null, which
        // encode relies on.
        PKIXUtils.verifyNotNull(signingCert);
        this.signingCert = signingCert;
    }

    public CrlOcspRef getRevocationRefs() {
        return revocationRefs;
    }

    public void setRevocationRefs(CrlOcspRef referenceRevocation) {
        this.revocationRefs = referenceRevocation;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException {
        ASN1Encoder enc = new ASN1Encoder();
        enc.add(signingCert);
        enc.addOptional(revocationRefs);
        enc.encode(tag, out);
    }
}
