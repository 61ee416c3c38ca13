package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1AnyValue;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a two-element SEQUENCE into an OidAndValue: an object identifier followed by a value of
 * any type.
 */
final class ContentInfoDecoder
   extends AbstractPrimitiveDecoder {

  public ContentInfoDecoder() {
    builder.add(ASN1ObjectIdentifier.TEMPLATE);
    builder.add(ASN1AnyValue.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in) {
    // Element order follows the builder order set in the constructor, so index 0 is the identifier
    // and index 1 the value.
    ASN1Encoder seq = decodeSequence(tag, in);
    ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) seq.getElement(0);

    ASN1AnyValue value = (ASN1AnyValue) seq.getElement(1);
    return new OidAndValue(id, value);
  }
}
