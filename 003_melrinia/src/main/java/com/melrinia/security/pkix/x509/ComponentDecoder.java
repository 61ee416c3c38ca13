/*
 * Decodes a three-element sequence into a TripleRecord. The constructor registers GeneralNames and
 * AsnInteger as required elements and BitString as an optional last one, and decode reads them
 * back by position.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class ComponentDecoder extends BaseDecoder {

    public ComponentDecoder() {
        schema.add(GeneralNames.TEMPLATE);
        schema.add(AsnInteger.DECODER);
        schema.addOptional(BitString.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag asn1Tag, InputStream in) {
        ASN1Sequence seq = parseElements(asn1Tag, in);
        GeneralNames issuerName = (GeneralNames) seq.get(0);
        AsnInteger baseRevocationInfo = (AsnInteger) seq.get(1);
        // Position 2 is the optional BitString registered last; each index here follows the add
        // order in the constructor.
        BitString startingNumber = (BitString) seq.get(2);
        return new TripleRecord(issuerName, baseRevocationInfo, startingNumber);
    }
}
