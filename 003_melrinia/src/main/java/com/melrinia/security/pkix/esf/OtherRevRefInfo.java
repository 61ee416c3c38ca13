/*
 * Holds an object identifier that names a kind of revocation reference, together with an ASN.1
 * value of that kind. encode writes them as a two-element SEQUENCE with the identifier first. The
 * constructor checks both with PKIXUtils.verifyNotNull, while the setters store whatever they
 * receive. Decoding from bytes runs through DECODER via BerUtil.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
* Class for the OtherRevRefInfo ASN.1 object
*/
public class OtherRevRefInfo extends PrimitiveBase {
    private PolicyOid type;
    private Asn1Value value;

    public static final Decoder2 DECODER = new OtherRevValsParser();

    /**
    * Basic constructor
    */
    public OtherRevRefInfo(PolicyOid type, Asn1Value value) {
        super(OtherRevRefInfo.class);
        // Checked before assignment, so neither field is set from a rejected argument.
        PKIXUtils.verifyNotNull(type, value);
        this.type = type;
        this.value = value;
    }

    /**
    * Decodes the OtherRevRefInfo object from bytes array
    */
    public static OtherRevRefInfo decode(byte data[]) throws PKIXException {
        try {
            // A DecodingException becomes a PKIXException with INCORRECT_DECODING_ASN1, with the
            // original as cause.
            return (OtherRevRefInfo) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    public PolicyOid getType() {
        return type;
    }

    public void setType(PolicyOid type) {
        this.type = type;
    }

    public Asn1Value getValue() {
        return value;
    }

    public void setValue(Asn1Value value) {
        this.value = value;
    }

    /**
    * Data part of OtherRevRefInfo ASN.1 object
    */
    @Override
    public void encode(Asn1Tag tag, OutputStream os) throws IOException {

        ASN1Sequence data = new ASN1Sequence();
        // The identifier is written first, then the value, both without tags.
        data.add(type);
        data.add(value);

        data.encode(tag, os);
    }
}
