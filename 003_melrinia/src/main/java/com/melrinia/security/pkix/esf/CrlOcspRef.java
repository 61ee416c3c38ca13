/*
 * Holds up to three groups of revocation references (CRL identifiers, OCSP identifiers and other
 * references) and writes them as one ASN.1 SEQUENCE. All three fields start null and are set only
 * through the setters, none of which checks its argument. encode passes each field to addOptional
 * under its own context tag, and byte decoding goes through the shared DECODER via BerUtil.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

/**
* CRLOCSPRef ASN.1 object
*/
public class CrlOcspRef extends PrimitiveBase {
    private SignaturePolicyBindingList crlIds;
    private OcspListIDs ocspIds;
    private OtherRevRefs otherRevRefs;

    public static final Decoder2 DECODER = new CrlOcspRefParser();

    /**
    * Basic constructor
    */
    public CrlOcspRef() {
        super(CrlOcspRef.class);
    }

    /**
    * Decodes serialized CrlOcspRef object from array of bytes
    */
    public static CrlOcspRef decode(byte[] data) throws PKIXException {
        try {
            // Any DecodingException from BerUtil is rethrown as a PKIXException with the
            // INCORRECT_DECODING_ASN1 code and the original as cause, so callers handle one
            // exception type.
            return (CrlOcspRef) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    public SignaturePolicyBindingList getCrlIds() {
        return crlIds;
    }

    public void setCrlIds(SignaturePolicyBindingList crlIds) {
        this.crlIds = crlIds;
    }

    public OcspListIDs getOcspIds() {
        return ocspIds;
    }

    public void setOcspIds(OcspListIDs ocspIds) {
        this.ocspIds = ocspIds;
    }

    public void setOtherRevRefs(OtherRevRefs otherRevRefs) {
        this.otherRevRefs = otherRevRefs;
    }

    public OtherRevRefs getOtherRevRefs() {
        return otherRevRefs;
    }

    /**
    * Data part of CrlOcspRef ASN.1 object.
    */
    @Override
    public void encode(Asn1Tag tag, OutputStream os) throws IOException {

        ASN1Sequence data = new ASN1Sequence();
        // Tags 0, 1 and 2 together with this call order fix the layout: crlIds, then ocspIds, then
        // otherRevRefs.
        data.addOptional(Asn1Tag.valueOf(0L), crlIds);
        data.addOptional(Asn1Tag.valueOf(1L), ocspIds);
        data.addOptional(Asn1Tag.valueOf(2L), otherRevRefs);

        data.encode(tag, os);
    }
}
