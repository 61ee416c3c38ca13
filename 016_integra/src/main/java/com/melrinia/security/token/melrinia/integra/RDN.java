/*
 * Represents a set of attribute type-and-value entries that must not be empty. Codec decodes the
 * set with AttributeTypeAndValue.DECODER through the set-of base class and wraps it only after
 * checking its size, so instances built by decoding hold at least one entry.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.TaggedValueSet;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;

import java.io.IOException;
import java.io.InputStream;

public class RDN extends Asn1SetOf {

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  RDN(final TaggedValueSet avas) {
    super(avas, RDN.class);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("RDN [avas=");
    sb.append(this.set);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends Asn1SetOfCodec {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super(AttributeTypeAndValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      final TaggedValueSet dec = (TaggedValueSet) this.innerParser.decode(tagging, stream);
      // An empty set, size 0, is rejected with DecodingException; one element or more is accepted.
      if (dec.size() > 0)
        return new RDN(dec);
      throw new DecodingException("RDN must have at least 1 element.");
    }

  }

}
