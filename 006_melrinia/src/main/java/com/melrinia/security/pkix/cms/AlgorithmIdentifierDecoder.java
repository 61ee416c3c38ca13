package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Element;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder2;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes through the AlgorithmIdentifier template and stores the raw element in an
 * AlgorithmIdentifiers.
 */
final class AlgorithmIdentifierDecoder
    extends AbstractPrimitiveDecoder2 {

  public AlgorithmIdentifierDecoder() {
    super(AlgorithmIdentifier.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag,
                                InputStream in)
                                throws ASN1Exception, IOException {
    // The registry result is expected to be an ASN1Element; anything else fails the cast.
    ASN1Element e = (ASN1Element) registry.decode(tag, in);
    AlgorithmIdentifiers ai = new AlgorithmIdentifiers();
    // The field is assigned directly, with no check or conversion of the element.
    ai.value = e;
    return ai;
  }
}
