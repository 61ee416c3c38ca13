/*
 * Decodes a SEQUENCE of two date values into a DualSequence, keeping their encoded order: the
 * first element becomes the first constructor argument.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class NamePairTemplate extends BaseDecoder {
  /**
   * Both entries use the same decoder, so their meaning comes only from their position.
   */
  public NamePairTemplate() {
    schema.add(DateValue.DECODER);
    schema.add(DateValue.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream source) {
    ASN1Sequence elements = parseElements(tag, source);

    return new DualSequence((DateValue)elements.get(0)
                          , (DateValue)elements.get(1));
  }
}
