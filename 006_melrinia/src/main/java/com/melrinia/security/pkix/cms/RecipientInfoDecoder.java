package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1AnyValue;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Tagged;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a CHOICE whose alternative is picked by tag: untagged, or context tags 1 to 4.
 */
final class RecipientInfoDecoder
   extends BaseDecoder {

  public RecipientInfoDecoder() {
    // The untagged alternative must stay first; tags 1 to 4 are told apart only by their explicit
    // tag.
    template.add(KeyTransRecipientInfo.TEMPLATE);
    template.add(ASN1Tag.of(1), OriginatorInfo.TEMPLATE);
    template.add(ASN1Tag.of(2), ASN1AnyValue.TEMPLATE);
    template.add(ASN1Tag.of(3), ASN1AnyValue.TEMPLATE);
    template.add(ASN1Tag.of(4), ASN1AnyValue.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(InputStream in)
                                throws ASN1Exception, IOException {
    ASN1Tagged t = (ASN1Tagged) template.decode(in);
    // The decoded tag alone selects the RecipientInfo type, so the tags registered above must
    // match what typeOf recognises.
    RecipientInfo.Type type =
              RecipientInfo.typeOf(t.getTag());
    ASN1Value value = t.getValue();
    return new RecipientInfo(type, value);
  }
}
