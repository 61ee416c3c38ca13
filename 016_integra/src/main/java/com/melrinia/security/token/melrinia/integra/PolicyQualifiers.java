/*
 * Represents a SEQUENCE OF policy qualifier entries. Codec hands each element to
 * PolicyQualifierInfo's codec through the sequence-of base class and wraps the resulting sequence
 * in a new instance.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;

public class PolicyQualifiers extends Asn1SequenceOf {

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  /**
   * Package-private, so code outside this package gets instances only by decoding.
   */
  PolicyQualifiers(final ASN1Sequence sequence) {
    super(sequence, PolicyQualifiers.class);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PolicyQualifiers [sequence=");
    sb.append(this.sequence);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends Asn1SequenceOfCodec {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super(PolicyQualifierInfo.codec);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      // The element codec's result is cast to ASN1Sequence, so the delegated codec must return that
      // type.
      return new PolicyQualifiers((ASN1Sequence) this.innerParser.decode(tagging, stream));
    }

  }

}
