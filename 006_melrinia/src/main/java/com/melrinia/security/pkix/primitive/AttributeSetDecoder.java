package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;

import java.io.InputStream;

final class AttributeSetDecoder extends AbstractWrappedDecoder
{
    public AttributeSetDecoder()
    {
        super(Attribute.TEMPLATE);
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream in)
    {
        // The cast assumes the delegate built from Attribute.TEMPLATE returns an ASN1Encoder
        // sequence.
        return new AttributeSet2((ASN1Encoder)delegate.decode(tag, in));
    }
}
