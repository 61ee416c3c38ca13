package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Element;
import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.SequenceDecoder;

import java.io.InputStream;

/**
 * Decodes a two-element SEQUENCE in which each element is accepted as any ASN1Element, without
 * checking its type.
 */
final class TypeValuePairDecoder extends SequenceDecoder
{
  public TypeValuePairDecoder()
  {
    // Two templates are registered because the sequence has exactly two positions.
    this.builder.add(ASN1Element.TEMPLATE);
    this.builder.add(ASN1Element.TEMPLATE);
  }

  @Override
  public final ASN1Object decode(ASN1Tag tag, InputStream stream)
  {
    ASN1Sequence sequence = decodeSequence(tag, stream);
    return new TypeValuePair((ASN1Element)sequence.get(0), (ASN1Element)sequence.get(1));
  }
}
