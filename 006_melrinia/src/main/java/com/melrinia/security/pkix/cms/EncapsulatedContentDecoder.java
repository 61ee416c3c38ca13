package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Wraps the delegate's decoded sequence in a RecipientInfoSet.
 */
final class EncapsulatedContentDecoder
  extends AbstractWrappedDecoder {

  public EncapsulatedContentDecoder() {
    super(KeyAgreeRecipientInfo2.TEMPLATE);
  }

  @Override
  public final ASN1Value decode(ASN1Tag tag,
                                InputStream in) {
    // The delegate is expected to return an ASN1Encoder; anything else fails this cast.
    ASN1Encoder seq = (ASN1Encoder) delegate.decode(tag, in);
    return new RecipientInfoSet(seq);
  }
}
