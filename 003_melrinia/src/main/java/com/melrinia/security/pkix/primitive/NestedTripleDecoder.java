/*
 * Decodes a sequence whose first element is itself a sequence of three integers and whose second
 * is an octet string. It builds a DSTU4145Params2 from the three integers and then sets the octet
 * string on it.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class NestedTripleDecoder extends BaseDecoder
{
    public NestedTripleDecoder()
    {
        super();

        // The inner TagTypeMap is added as a single schema entry, so index 0 of the outer result
        // is an ASN1Sequence that decode must unpack again.
        TagTypeMap m = ASN1Sequence.newBuilder();
        m.add(AsnInteger.DECODER);
        m.add(AsnInteger.DECODER);
        m.add(AsnInteger.DECODER);
        this.schema.add(m);
        this.schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        ASN1Sequence ss = (ASN1Sequence)s.getValue(0);
        AsnInteger m = (AsnInteger)ss.getValue(0);
        AsnInteger k1 = (AsnInteger)ss.getValue(1);
        AsnInteger k2 = (AsnInteger)ss.getValue(2);
        OctetStringValue dke = (OctetStringValue)s.getValue(1);
        DSTU4145Params2 r = new DSTU4145Params2(m, k1, k2);
        r.setKeyEncParams(dke);
        return r;
    }
}
