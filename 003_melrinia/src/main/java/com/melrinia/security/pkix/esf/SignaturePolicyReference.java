/*
 * Pairs a required OcspIdentifierInfo with an optional ESSCertIDv2 and converts them to and from a
 * sequence. The constructor and the getter check the identifier for null, but its setter does not,
 * so the getter repeats the check. Encoding writes the identifier with add and the certificate id
 * with addElement, in that order.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SignaturePolicyReference extends PrimitiveBase {
    private OcspIdentifierInfo ocspIdentifier;
    private ESSCertIDv2 certId;

    public static final Decoder2 DECODER = new SignaturePolicyDecoder();

    public SignaturePolicyReference(OcspIdentifierInfo ocspIdentifier) {
        super(SignaturePolicyReference.class);
        PKIXUtils.verifyNotNull(ocspIdentifier);
        this.ocspIdentifier = ocspIdentifier;
    }

    public OcspIdentifierInfo getOcspIdentifier() {
        // This repeats the constructor's null check, because setOcspIdentifier accepts any value.
        PKIXUtils.verifyNotNull(ocspIdentifier);
        return ocspIdentifier;
    }

    public void setOcspIdentifier(OcspIdentifierInfo ocspIdentifier) {
        this.ocspIdentifier = ocspIdentifier;
    }

    public ESSCertIDv2 getCertId() {
        return certId;
    }

    public void setCertId(ESSCertIDv2 certId) {
        this.certId = certId;
    }

    /**
     * The decoded result is cast to this class, and only DecodingException is turned into
     * PKIXException.
     */
    public static SignaturePolicyReference decode(byte[] data) throws PKIXException {
        try {
            return (SignaturePolicyReference) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        ASN1Sequence values = new ASN1Sequence();
        values.add(ocspIdentifier);
        values.addElement(certId);
        values.encode(tag, dest);
    }
}
