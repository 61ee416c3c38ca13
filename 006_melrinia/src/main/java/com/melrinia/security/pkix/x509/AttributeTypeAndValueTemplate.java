package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AttributeTypeAndValueTemplate extends AbstractPrimitiveDecoder {
    {
        // The order of adds fixes the sequence layout: the OID first, then any value.
        builder.add(ASN1ObjectIdentifier.TEMPLATE);
        builder.add(ASN1Any.TEMPLATE);
    }

    @Override
    public final ASN1Parameters decode(final ASN1Tag tag, final InputStream is) {
        // Elements are read by position, matching the order set in the initializer.
        final ASN1Encoder pair = decodeSequence(tag, is);
        return new AttributeTypeAndValue((ASN1ObjectIdentifier) pair.get(0), pair.get(1));
    }

}
