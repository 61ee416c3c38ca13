/*
 * Decodes a sequence of an object identifier followed by any value into an AttributeTypeAndValue;
 * any count other than two fails the assertion.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class PkixPrimitiveParser extends BaseDecoder {
  public PkixPrimitiveParser() {
    super();
    schema.add(new ObjectIdentifierDecoder());
    schema.add(new Asn1AnyDecoder());
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag,InputStream s){
    ASN1Sequence seq;
    Asn1Assert.assertTrue((seq=parseElements(tag,s)).size()==2);
    return new AttributeTypeAndValue((PolicyOid)seq.getElement(0),seq.getElement(1));
  }
}
