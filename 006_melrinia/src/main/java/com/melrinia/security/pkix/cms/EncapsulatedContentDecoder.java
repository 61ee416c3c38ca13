/*
 * Decodes a sequence through the inherited delegate and wraps the resulting ASN1Sequence in a
 * RecipientInfoSet. The constructor sets up that delegate by passing KeyAgreeRecipientInfo2.CODEC
 * to the superclass.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import com.melrinia.util.DecodingException;
import java.io.IOException;
import java.io.InputStream;

final class EncapsulatedContentDecoder
  extends AbstractWrappedDecoder {

  public EncapsulatedContentDecoder() {
    super(KeyAgreeRecipientInfo2.CODEC);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag,
                                InputStream in) throws DecodingException, IOException {
    // The delegate is expected to return an ASN1Sequence; anything else fails this cast.
    ASN1Sequence seq = (ASN1Sequence) delegate.decode(tag, in);
    // The sequence is passed on unchanged, with no check on its length.
    return new RecipientInfoSet(seq);
  }
}
