/*
 * Decodes a two-element SEQUENCE, an AlgorithmIdentifier followed by an OCTET STRING, and returns
 * the pair as a MessageImprint.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**<p>
 * Parses element of schema:
 * SEQUENCE {
 *   hashAlgorithm          AlgorithmIdentifier,
 *   hashedMessage          OCTET STRING
 * }
 * </p>
 * <p>
 * Represents as {@link MessageImprint} instance.
 * </p>
 */
final class AlgorithmIdentifierDecoder extends BaseDecoder {

    public AlgorithmIdentifierDecoder(){
        this.schema.add(AlgorithmIdentifier.TEMPLATE);
        this.schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        // The whole sequence is decoded through the schema set up in the constructor, so index 0
        // is the algorithm and index 1 the hashed message; reordering the schema adds would break
        // the casts below.
        ASN1Sequence elements = (ASN1Sequence) this.schema.decode(tag, in);

        AlgorithmIdentifier algId = (AlgorithmIdentifier) elements.get(0);
        OctetStringValue hashedMessage = (OctetStringValue) elements.get(1);

        return new MessageImprint(algId, hashedMessage);
    }
}
