package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;

/**
 * A sequence of PolicyQualifierInfo elements; no minimum element count is enforced here.
 */
public class PolicyQualifiers extends Asn1SequenceOf {

  @SuppressWarnings("synthetic-access")
  public static final Asn1Codec codec = new Codec();

  PolicyQualifiers(final Asn1Encoder sequence) {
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
    public final Asn1Value decode(final Asn1Tag tagging, final InputStream stream)
        throws Asn1Exception, IOException {
      // The element codec's result is cast to Asn1Encoder, so the delegated codec must return that
      // type.
      return new PolicyQualifiers((Asn1Encoder) this.codec.decode(tagging, stream));
    }

  }

}
