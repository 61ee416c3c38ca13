/*
 * Pairs an object identifier that names a kind of reference with an arbitrary ASN.1 value, and
 * converts the pair to and from a two-element sequence. The constructor requires both parts.
 * decode uses the shared DECODER through BerUtil, and encode writes type and then value under the
 * caller's tag.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class OtherRevRefs extends PrimitiveBase {
    private PolicyOid type;
    private Asn1Value value;

    public static final Decoder2 DECODER = new OtherRevRefsDecoder();

    /**
     * The constructor checks both arguments for null, while the setters below assign without that
     * check.
     */
    public OtherRevRefs(PolicyOid type, Asn1Value value) {
        super(OtherRevRefs.class);
        PKIXUtils.verifyNotNull(type, value);
        this.type = type;
        this.value = value;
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
     * The DECODER result is cast to this class, and only DecodingException is mapped to
     * PKIXException; other failures propagate unchanged.
     */
    public static OtherRevRefs decode(byte[] data) throws PKIXException {
        try {
            return (OtherRevRefs) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        ASN1Sequence values = new ASN1Sequence();
        values.add(type);
        values.add(value);
        values.encode(tag, dest);
    }
}
