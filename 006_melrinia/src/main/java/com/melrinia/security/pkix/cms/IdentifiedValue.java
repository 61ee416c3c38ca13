/*
 * Pairs a required identifier with an optional value and encodes them as a sequence, leaving the
 * value out when it is null. The identifier goes through verifyNotNull in the constructor and
 * setter, while the value may be set or cleared freely. parseIdentifiedValue decodes bytes with
 * TEMPLATE and reports decoding failures as PKIXException with INCORRECT_DECODING_ASN1.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class IdentifiedValue extends PrimitiveBase {
    private PolicyOid oid;
    private TaggedEncodable value;
    public static final Decoder2 TEMPLATE = new OtherKeyAttributeDecoder();
    
    public IdentifiedValue(final PolicyOid oid) {
        super(IdentifiedValue.class);
        // verifyNotNull is applied here and in setOid but never to the value, which starts out
        // null.
        PKIXUtils.verifyNotNull(oid);
        this.oid = oid;
    }
    
    public static IdentifiedValue parseIdentifiedValue(final byte[] encoded) throws PKIXException {
        try {
            // The cast expects TEMPLATE to return an IdentifiedValue.
            return (IdentifiedValue)BerUtil.decode(IdentifiedValue.TEMPLATE, encoded);
        }
        catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }
    
    public void setOid(final PolicyOid oid) {
        PKIXUtils.verifyNotNull(oid);
        this.oid = oid;
    }
    
    public void setValue(final TaggedEncodable value) {
        this.value = value;
    }
    
    public PolicyOid getOid() {
        return this.oid;
    }
    
    public TaggedEncodable getValue() {
        return this.value;
    }
    
    @Override
    public void encode(final Asn1Tag hint, final OutputStream target) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();
        enc.add(this.oid);
        // addOptional is needed because the value may be null, for example right after
        // construction with only an identifier.
        enc.addOptional(this.value);
        enc.encode(hint, target);
    }
}
