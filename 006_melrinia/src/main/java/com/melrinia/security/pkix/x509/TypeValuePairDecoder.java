package com.melrinia.security.pkix.x509;

import com.melrinia.util.AbstractEncodable;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a two-element SEQUENCE in which each element is accepted as any AbstractEncodable, without
 * checking its type.
 */
final class TypeValuePairDecoder extends AbstractPrimitiveDecoder
{
  public TypeValuePairDecoder()
  {
    // Two templates are registered because the sequence has exactly two positions.
    this.builder.add(AbstractEncodable.DECODER);
    this.builder.add(AbstractEncodable.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream stream)
  {
    ASN1Sequence sequence = decodeSequence(tag, stream);
    return new TypeValuePair((AbstractEncodable)sequence.get(0), (AbstractEncodable)sequence.get(1));
  }
}
