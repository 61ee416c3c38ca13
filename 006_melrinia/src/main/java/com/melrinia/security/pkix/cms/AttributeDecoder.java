package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Element;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes through the Attribute template, then wraps the resulting element as an AttributeSet2.
 */
final class AttributeDecoder
   extends AbstractPrimitiveDecoder2 {

  public AttributeDecoder() {
    super(Attribute.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag, InputStream in)
                                               throws ASN1Exception, IOException {
    // The registry result is expected to be an ASN1Element; anything else fails the cast.
    ASN1Element e = (ASN1Element) registry.decode(tag, in);
    AttributeSet2 as = new AttributeSet2(e);
    return as;
  }
}
