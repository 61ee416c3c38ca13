/*
 * Decodes a SEQUENCE of an ENUMERATED value, an optional OID, an algorithm identifier and a BIT
 * STRING into an ObjectDigestInfo. The constructor registers the element decoders in order, and
 * decode reads the elements back by that same position.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Enumerated;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class CertificateListTemplate extends BaseDecoder {
  public CertificateListTemplate() {
    schema.add(ASN1Enumerated.DECODER);
    schema.addOptional(PolicyOid.DECODER);
    schema.add(AlgorithmIdentifier.TEMPLATE);
    schema.add(BitString.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream source) {
    ASN1Sequence elements = parseElements(tag, source);

    // The indices follow the schema order set in the constructor.
    return new ObjectDigestInfo((ASN1Enumerated)elements.get(0)
                              , (PolicyOid)elements.get(1)
                              , (AlgorithmIdentifier)elements.get(2)
                              , (BitString)elements.get(3));
  }
}
