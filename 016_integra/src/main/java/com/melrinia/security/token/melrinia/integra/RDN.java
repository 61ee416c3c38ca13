package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;

/**
 * A set of attribute-value pairs that must hold at least one element when decoded.
 */
public class RDN extends Asn1SetOf {

  @SuppressWarnings("synthetic-access")
  public static final Asn1Codec codec = new Codec();

  RDN(final AttributeTypeAndValueSet avas) {
    super(avas, RDN.class);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("RDN [avas=");
    sb.append(this.avas);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends Asn1SetOfCodec {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super(AttributeTypeAndValue.codec);
    }

    @Override
    public final Asn1Value decode(final Asn1Tag tagging, final InputStream stream)
        throws Asn1Exception, IOException {
      final AttributeTypeAndValueSet dec = (AttributeTypeAndValueSet) this.codec.decode(tagging, stream);
      // An empty set is rejected, so decoding never yields an empty RDN. The constructor itself
      // does not enforce this.
      if (dec.size() > 0)
        return new RDN(dec);
      throw new Asn1Exception("RDN must have at least 1 element.");
    }

  }

}
