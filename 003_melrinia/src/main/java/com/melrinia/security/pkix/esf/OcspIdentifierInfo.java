/*
 * Pairs an OCSP responder identifier with the time its response was produced, and encodes the pair
 * as a two-element ASN.1 SEQUENCE. Both values go through PKIXUtils.verifyNotNull in the
 * constructor and in each setter, so the object is meant to hold both at all times. Byte decoding
 * goes through DECODER and BerUtil.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DateValue;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
* Class for the OcspIdentifierInfo ASN.1 object.
*/
public class OcspIdentifierInfo extends PrimitiveBase {
    private ResponderID ocspId;
    private DateValue producedAt;

    public static final Decoder2 DECODER = new CertPairParser();

    /**
    * Basic constructor
    */
    public OcspIdentifierInfo(ResponderID ocspId, DateValue producedAt) {
        super(OcspIdentifierInfo.class);
        // Both arguments are checked before either field is assigned, so a failed check leaves
        // neither one set.
        PKIXUtils.verifyNotNull(ocspId, producedAt);
        this.ocspId = ocspId;
        this.producedAt = producedAt;
    }

    public ResponderID getOcspId() {
        return ocspId;
    }

    public void setOcspId(ResponderID ocspId) {
        PKIXUtils.verifyNotNull(ocspId);
        this.ocspId = ocspId;
    }

    public DateValue getProducedAt() {
        return producedAt;
    }

    public void setProducedAt(DateValue producedAt) {
        PKIXUtils.verifyNotNull(producedAt);
        this.producedAt = producedAt;
    }

    /**
    * Decodes serialized OcspIdentifierInfo object from array of bytes
    */
    public static OcspIdentifierInfo decode(byte data[]) throws PKIXException {
        try {
            // Decoding errors are rethrown as PKIXException with INCORRECT_DECODING_ASN1, keeping
            // the original as cause.
            return (OcspIdentifierInfo) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
    * Data part of OcspIdentifierInfo ASN.1 object
    */
    @Override
    public void encode(Asn1Tag tag, OutputStream os) throws IOException {

        ASN1Sequence data = new ASN1Sequence();
        // Order matters: the responder ID is element 0 and producedAt is element 1. No context
        // tags are applied.
        data.add(ocspId);
        data.add(producedAt);

        data.encode(tag, os);
    }
}
