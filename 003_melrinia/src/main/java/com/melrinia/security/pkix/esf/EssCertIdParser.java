/*
 * Decodes a sequence of a Name, a TimestampMessage and an optional AsnInteger into a
 * SignaturePolicyInfo. The constructor fills the schema in that order, and decode reads the parsed
 * elements back by the same positions.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TimestampMessage;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.Name;

import java.io.InputStream;

final class EssCertIdParser extends BaseDecoder {
    public EssCertIdParser() {
        schema.add(Name.DECODER);
        schema.add(TimestampMessage.SERIALIZER);
        schema.addOptional(AsnInteger.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream instream) {
        ASN1Sequence values = parseElements(tag, instream);
        SignaturePolicyInfo info =
                new SignaturePolicyInfo((Name) values.get(0), (TimestampMessage) values.get(1));
        // Index 2 holds the optional integer, which is stored as the policy qualifiers.
        info.setPolicyQualifiers((AsnInteger) values.get(2));

        return info;
    }
}
