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
 * Encodes a sequence of certHash followed by an optional issuerSerial; the constructor requires
 * only certHash.
 */
public class EssCertId extends TaggedPrimitive {
    private OcspCertRef certHash;
    private HashAlgAndValue issuerSerial;
    public static final ASN1Decoder DECODER = new SignaturePolicyHashDecoder();

    public EssCertId(OcspCertRef certs) {
        super(EssCertId.class);
        PKIXUtils.verifyNotNull(certs);
        this.certHash = certs;
    }

    public static EssCertId fromBytes(byte[] array) throws PKIXException {
        try {
            // The decoder is typed as ASN1Decoder, so the cast fails with ClassCastException if it
            // returns another type; only ASN1Exception is wrapped.
            return (EssCertId) ASN1Decoder2.decodeBytes(DECODER, array);
        } catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }

    public OcspCertRef getCertHash() {
        // Fails on null, which is reachable because setCertHash accepts null.
        PKIXUtils.verifyNotNull(certHash);
        return certHash;
    }

    public void setCertHash(OcspCertRef hashCert) {
        this.certHash = hashCert;
    }

    public HashAlgAndValue getIssuerSerial() {
        return issuerSerial;
    }

    public void setIssuerSerial(HashAlgAndValue issuerSerial) {
        this.issuerSerial = issuerSerial;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException {
        ASN1Encoder enc = new ASN1Encoder();
        // certHash goes through add, not addOptional, so it must be set before encoding.
        enc.add(certHash);
        enc.addOptional(issuerSerial);
        enc.encode(tag, out);
    }
}
