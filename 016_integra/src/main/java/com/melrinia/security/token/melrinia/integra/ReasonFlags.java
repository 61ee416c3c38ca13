package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * A bit string exposed as an extension value; its tag is the universal bit-string tag, not an
 * object identifier.
 */
public class ReasonFlags extends Asn1ExtensionValue {

  private final BitSet bits;

  @SuppressWarnings("synthetic-access")
  public static final Asn1Tag oid = BitStringValue.TAG;
  @SuppressWarnings("synthetic-access")
  public static final Asn1Codec codec = new Codec();

  private static final Logger2 logger = LoggerProvider.createLogger(ReasonFlags.class);

  public ReasonFlags(final BitStringValue bits) {
    ReasonFlags.logger.debug("bits = " + bits);

    Asn1Checks.check(bits);
    // Keeps only the BitSet, so any original bit length or padding is not retained.
    this.bits = bits.getBits();
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    // The length is recomputed from BitSet.length(), the highest set bit plus one, so trailing
    // zero bits are dropped. For example, bits {1,3} encode with a length of 4.
    new BitStringValue(this.bits, this.bits.length()).encode(tagging, stream);
  }

  @Override
  public final Asn1Tag getOid() {
    return ReasonFlags.oid;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ReasonFlags [bits=");
    sb.append(this.bits);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec implements Asn1Codec {

    private final Asn1Codec decoder;

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();
      this.decoder = BitStringValue.codec;
    }

    @Override
    public final boolean matches(final Asn1Tag tag) {
      // Only the universal bit-string tag is accepted.
      return ReasonFlags.oid.equals(tag);
    }

    @Override
    public final Asn1Value decode(final InputStream stream) throws Asn1Exception, IOException {
      return this.decode(ReasonFlags.oid, stream);
    }

    @Override
    public final Asn1Value decode(final Asn1Tag tag, final InputStream stream)
        throws Asn1Exception, IOException {
      final BitStringValue decoded = (BitStringValue) this.decoder.decode(tag, stream);
      return new ReasonFlags(decoded);
    }

  }

}
