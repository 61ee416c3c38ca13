/*
 * Pairs an identifier with a value and encodes both, in that order, as a sequence. Unlike
 * IdentifiedValue, the value is required: the constructor and both setters pass their arguments
 * through verifyNotNull. parseOidAndValue decodes bytes with TEMPLATE and wraps decoding failures
 * in PKIXException with INCORRECT_DECODING_ASN1.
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

public class OidAndValue extends PrimitiveBase {

    public static final Decoder2 TEMPLATE = new ContentInfoDecoder();
    private PolicyOid oid;
    private TaggedEncodable value;

    public OidAndValue(final PolicyOid oid, final TaggedEncodable value) {
        super(OidAndValue.class);
        PKIXUtils.verifyNotNull(oid, value);
        this.oid = oid;
        this.value = value;
    }
    
    public static OidAndValue parseOidAndValue(final byte[] encoded) throws PKIXException {
        try {
            // The cast expects TEMPLATE, a ContentInfoDecoder, to return an OidAndValue.
            return (OidAndValue)BerUtil.decode(OidAndValue.TEMPLATE, encoded);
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
        PKIXUtils.verifyNotNull(value);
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
        // Written with add rather than addOptional, since the constructor and setters check the
        // value for null.
        enc.add(this.value);
        enc.encode(hint, target);
    }
}
