package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Tagged;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a CHOICE of an untagged IssuerAndSerialNumber, an octet string tagged [0], or public key
 * info tagged [1].
 */
final class OriginatorIdentifierOrKeyDecoder
   extends BaseDecoder {

  public OriginatorIdentifierOrKeyDecoder() {
    template.add(IssuerAndSerialNumber.TEMPLATE);
    template.add(ASN1Tag.of(0), Asn1OctetString.TEMPLATE);
    template.add(ASN1Tag.of(1), PublicKeyInfo.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(InputStream in)
                                throws ASN1Exception, IOException {
    ASN1Tagged t = (ASN1Tagged) template.decode(in);
    // The tag of the decoded alternative selects the type, so typeOf must cover every tag
    // registered above.
    OriginatorIdentifierOrKey.Type type = OriginatorIdentifierOrKey.typeOf(t.getTag());
    ASN1Value value = t.getValue();
    return new OriginatorIdentifierOrKey(type, value);
  }
}
