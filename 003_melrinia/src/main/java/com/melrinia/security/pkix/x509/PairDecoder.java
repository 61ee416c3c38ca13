/*
 * Decodes a two-element SEQUENCE of an OID and a GeneralName into an AccessDescription. The OID
 * becomes the access method and the GeneralName becomes the access location, in that order.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class PairDecoder extends BaseDecoder {

    public PairDecoder() {
        schema.add(PolicyOid.DECODER);
        schema.add(GeneralName.DECODER);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        // Both schema entries are required, so slots 0 and 1 are always read.
        ASN1Sequence sequence = parseElements(tag, in);

        PolicyOid accessMethod = (PolicyOid) sequence.get(0);
        GeneralName accessLocation = (GeneralName) sequence.get(1);

        return new AccessDescription(accessMethod, accessLocation);
    }
}
