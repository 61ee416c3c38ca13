/*
 * Decodes a sequence of three optional, context-tagged components into a TripleSequence. The
 * constructor registers a decoder for each under tags [0], [1] and [2], and decode runs that
 * schema and then reads the results back by position.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class CertListDecoder extends BaseDecoder {

    public CertListDecoder() {
        schema.addOptional(Asn1Tag.valueOf(0L), TripleRecord.DECODER);
        schema.addOptional(Asn1Tag.valueOf(1L), GeneralNames.TEMPLATE);
        schema.addOptional(Asn1Tag.valueOf(2L), ObjectDigestInfo.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        // Indexes 0 to 2 follow the order of the addOptional calls in the constructor, so
        // reordering those calls changes which cast applies to which element.
        ASN1Sequence seq = (ASN1Sequence) schema.decode(tag, in);
        TripleRecord issuer = (TripleRecord) seq.get(0);
        GeneralNames distributionPoint = (GeneralNames) seq.get(1);
        ObjectDigestInfo objectDigestInfo = (ObjectDigestInfo) seq.get(2);
        return new TripleSequence(issuer, distributionPoint, objectDigestInfo);
    }
}
