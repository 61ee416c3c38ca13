/*
 * Decodes a three-element sequence into a CertificateDigestInfo: an algorithm identifier, an octet
 * string holding the digest, and a TripleRecord.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.TripleRecord;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class ESSCertIDv2Decoder extends BaseDecoder {
    public ESSCertIDv2Decoder() {
        // Each schema entry fixes an index in the parsed sequence, so reordering these adds means
        // changing the casts in decode too.
        this.schema.add(AlgorithmIdentifier.TEMPLATE);
        this.schema.add(OctetStringValue.DECODER);
        this.schema.add(TripleRecord.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag expectedTag, InputStream source) {
        ASN1Sequence elements = this.parseElements(expectedTag, source);
        return new CertificateDigestInfo(
                (AlgorithmIdentifier) elements.getValue(0),
                (OctetStringValue) elements.getValue(1),
                (TripleRecord) elements.getValue(2)
        );
    }
}
