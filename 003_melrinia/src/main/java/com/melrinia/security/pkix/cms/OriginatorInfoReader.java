package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * Парсер для элемента {@link DigestedData2}: version, digestAlgorithm, encapContentInfo, digest.
 */
final class OriginatorInfoReader extends BaseDecoder {

    public OriginatorInfoReader() {
        schema.add(AsnInteger.DECODER);
        schema.add(AlgorithmIdentifier.TEMPLATE);
        schema.add(ContentInfo2.PARSER);
        schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence seq = parseElements(tag, in);
        return new DigestedData2(
            (AsnInteger) seq.get(0),
            (AlgorithmIdentifier) seq.get(1),
            (ContentInfo2) seq.get(2),
            (OctetStringValue) seq.get(3));
    }
}
