/*
 * Holds a NoticeReference and a NameChoice and converts them to and from their ASN.1 encoding.
 * Decoding runs the shared DECODER through BerUtil and casts the result to this class. Encoding
 * writes certVals and then validationRefs as one sequence under the caller's tag. The no-argument
 * constructor leaves both fields null, so they are set through the setters before encoding.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.x509.NameChoice;
import com.melrinia.security.pkix.x509.NoticeReference;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The CertValidationData structure.
 */
public class CertValidationData extends PrimitiveBase {
    private NoticeReference certVals;
    private NameChoice validationRefs;

    /**
     * One decoder instance is shared by all callers, and decode casts its result without a check,
     * so it must yield a CertValidationData.
     */
    public static final Decoder2 DECODER = new ContentReferenceParser();

    public CertValidationData() {
        super(CertValidationData.class);
    }

    public NoticeReference getCertVals() {
        return certVals;
    }

    public void setCertVals(NoticeReference certVals) {
        this.certVals = certVals;
    }

    public NameChoice getValidationRefs() {
        return validationRefs;
    }

    public void setValidationRefs(NameChoice validationRefs) {
        this.validationRefs = validationRefs;
    }

    public static CertValidationData decode(byte[] data) throws PKIXException {
        try {
            return (CertValidationData) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        // The order of the addElement calls fixes the order of the two fields in the encoded
        // sequence.
        ASN1Sequence values = new ASN1Sequence();
        values.addElement(certVals);
        values.addElement(validationRefs);
        values.encode(tag, dest);
    }
}
