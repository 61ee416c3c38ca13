/*
 * Pairs an object identifier with an ASN1Any value and encodes the two as an ASN.1 sequence, OID
 * first and value second, under the tag the caller passes to encode. The constructor converts any
 * other encodable value into ASN1Any. The static decode turns raw BER bytes into an instance
 * through DECODER. It wraps any DecodingException in a PKIXException with code 2.
 */
package com.melrinia.support;

import com.melrinia.util.Asn1Assert;
import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

public class AttributeTypeAndValue extends TaggedPrimitive
{
    private final PolicyOid oid;
    private ASN1Any value;

    public static final ObjectDecoder DECODER = new ObjectDecoder();


    public AttributeTypeAndValue(PolicyOid oid, TaggedEncodable value)
    {
        super(AttributeTypeAndValue.class);
        debug("oid = " + oid + ", value = " + value);
        this.oid = oid;
        // A value that is not already an ASN1Any is BER-encoded and the bytes are decoded back as
        // ASN1Any, so getValue can hand out that type. A decoding failure at this point is passed
        // to Asn1Assert.unreachable.
        if (!(value instanceof ASN1Any)) {
            byte[] eVal = BerUtil.encodeParam(value);
            try {
                this.value = (ASN1Any)BerUtil.decodeAs(ASN1Any.DECODER, eVal);
            } catch (DecodingException e) {
                Asn1Assert.unreachable("InvalidBERException while decoding as ASN1Any");
            }
        } else
            this.value = (ASN1Any)value;
    }

    public PolicyOid getOid()
    {
        return oid;
    }

    public ASN1Any getValue()
    {
        return value;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        ASN1Sequence enc = new ASN1Sequence();
        enc.add(oid);
        enc.add(value);

        enc.encode(tag, out);
    }

    public static AttributeTypeAndValue decode(byte[] array)
            throws PKIXException
    {
        AttributeTypeAndValue value;
        try {
            value = (AttributeTypeAndValue) BerUtil.decodeAs(DECODER, array);

        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
        return value;
    }

    public String toString()
    {
        return "AttributeTypeAndValue [oid=" + oid + ", value=" + value + "]";
    }


}
