/*
 * Holds a required HashAlgAndValue and an optional CrlOcspRef and converts them to and from a BER
 * sequence. The required value is checked through PKIXUtils.verifyNotNull in both the constructor
 * and its setter. The CrlOcspRef is set afterwards and may stay null. encode writes the
 * HashAlgAndValue first and the CrlOcspRef as an optional trailing element. fromBytes reads bytes
 * back through DECODER and wraps decoding failures in PKIXException.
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

public class SigningCertRefs extends PrimitiveBase {
    private HashAlgAndValue signingCert;
    private CrlOcspRef revocationRefs;
    public static final Decoder2 DECODER = new SignatureQualifierDecoder();

    public SigningCertRefs(HashAlgAndValue signingCert) {
        super(SigningCertRefs.class);
        PKIXUtils.verifyNotNull(signingCert);
        this.signingCert = signingCert;
    }

    public static SigningCertRefs fromBytes(byte[] array) throws PKIXException {
        try {
            return (SigningCertRefs) BerUtil.decode(DECODER, array);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    public HashAlgAndValue getSigningCert() {
        return signingCert;
    }

    public void setSigningCert(HashAlgAndValue signingCert) {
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
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence enc = new ASN1Sequence();
        enc.add(signingCert);
        // Added last and as optional, to match the CrlOcspRef that only setRevocationRefs
        // supplies.
        enc.addOptional(revocationRefs);
        enc.encode(tag, out);
    }
}
