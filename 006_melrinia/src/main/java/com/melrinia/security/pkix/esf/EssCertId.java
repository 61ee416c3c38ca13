/*
 * Holds a required OcspCertRef and an optional HashAlgAndValue and writes them as a BER sequence.
 * The constructor checks the required value through PKIXUtils.verifyNotNull, but setCertHash does
 * not, so the getter repeats that check before returning. encode puts the OcspCertRef first and
 * the HashAlgAndValue after it as an optional element. fromBytes turns bytes back into an instance
 * through DECODER and wraps decoding failures in PKIXException.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class EssCertId extends PrimitiveBase {
    private OcspCertRef certHash;
    private HashAlgAndValue issuerSerial;
    public static final Decoder2 DECODER = new SignaturePolicyHashDecoder();

    public EssCertId(OcspCertRef certs) {
        super(EssCertId.class);
        PKIXUtils.verifyNotNull(certs);
        this.certHash = certs;
    }

    public static EssCertId fromBytes(byte[] array) throws PKIXException {
        try {
            // The decoder is typed as Decoder2, so the cast fails with ClassCastException if it
            // returns another type; only DecodingException is wrapped.
            return (EssCertId) BerUtil.decode(DECODER, array);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    public OcspCertRef getCertHash() {
        // setCertHash accepts null, so the check runs on every read rather than only at
        // construction.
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
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence enc = new ASN1Sequence();
        enc.add(certHash);
        // Optional, so a null value from setIssuerSerial is left to addOptional.
        enc.addOptional(issuerSerial);
        enc.encode(tag, out);
    }
}
