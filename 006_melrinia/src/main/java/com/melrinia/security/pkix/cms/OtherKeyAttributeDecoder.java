package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1OidTemplate;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedObject;
import com.melrinia.security.asn1.ASN1TaggedTemplate;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes an object identifier and an optional value tagged [0] into a ContentInfo2.
 */
final class OtherKeyAttributeDecoder
   extends AbstractPrimitiveDecoder {

  public OtherKeyAttributeDecoder() {
    builder.add(new ASN1OidTemplate());
    builder.addOptional(new ASN1TaggedTemplate(ASN1Tag.of(0), new ASN1Any()));
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in) {
    ASN1Encoder seq = decodeSequence(tag, in);
    ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) seq.getElement(0);
    ASN1Value value = null;
    // The [0] wrapper is removed, so ContentInfo2 receives the inner object, or null when the tag
    // is absent.
    if (seq.getElement(1) != null) {
      value = ((ASN1TaggedObject) seq.getElement(1)).getObject();
    }
    return new ContentInfo2(id, value);
  }
}
