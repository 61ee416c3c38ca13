package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.TaggedValue;

import java.io.InputStream;

/**
 * Decodes ECBinary ::= SEQUENCE { version [0] EXPLICIT INTEGER DEFAULT 0, f BinaryField,
 * a INTEGER, b OCTET STRING, n INTEGER, bp OCTET STRING }.
 */
final class Gost34310ParamsParser extends BaseDecoder
{
    public Gost34310ParamsParser()
    {
        schema.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), AsnInteger.DECODER));
        schema.add(new BinaryFieldDecoder());
        schema.add(AsnInteger.DECODER);
        schema.add(OctetStringValue.DECODER);
        schema.add(AsnInteger.DECODER);
        schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        TaggedValue version = (TaggedValue) s.getValue(0);
        return new ECBinary(version == null ? null : (AsnInteger) version.getValue(),
                (BinaryField) s.getValue(1), (AsnInteger) s.getValue(2),
                (OctetStringValue) s.getValue(3), (AsnInteger) s.getValue(4),
                (OctetStringValue) s.getValue(5));
    }
}
