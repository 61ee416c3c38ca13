/*
 * Stores a bit string as a BitSet and writes it back out as a bit string under the bit string type
 * tag. The constructor converts the given value to a BitSet once, and encode builds a fresh bit
 * string from it on each call, sized by the highest set bit. Codec delegates the reading to the
 * bit string parser, claims only tags equal to TAG, and wraps the result.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

public class ReasonFlags extends EncodableBase {

  private final BitSet bits;

  @SuppressWarnings("synthetic-access")
  public static final Asn1Tag TAG = BitStringValue.TYPE;
  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  private static final Logger2 logger = LoggerProvider.createLogger(ReasonFlags.class);

  public ReasonFlags(final BitStringValue bits) {
    ReasonFlags.logger.debug("bits = " + bits);

    Asn1Checks.requireNonNull(bits);
    // The BitStringValue itself is not kept; only its BitSet form is stored.
    this.bits = bits.toBitSet();
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    // The length passed is BitSet.length(), the highest set bit's index plus one: bits 1 and 3 set
    // give 4, and no bits set give 0.
    new BitStringValue(this.bits, this.bits.length()).encode(tagging, stream);
  }

  @Override
  public final Asn1Tag getTag() {
    return ReasonFlags.TAG;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ReasonFlags [bits=");
    sb.append(this.bits);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec implements Decoder2 {

    private final Decoder2 decoder;

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();
      this.decoder = BitStringValue.parser;
    }

    @Override
    public final boolean matchesTag(final Asn1Tag tag) {
      // Only a tag equal to TAG, the bit string type tag, is claimed by this codec.
      return ReasonFlags.TAG.equals(tag);
    }

    @Override
    public final TaggedEncodable decode(final InputStream stream) throws DecodingException, IOException {
      // Without a tag from the caller, decoding uses TAG.
      return this.decode(ReasonFlags.TAG, stream);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream stream)
        throws DecodingException, IOException {
      final BitStringValue decoded = (BitStringValue) this.decoder.decode(tag, stream);
      return new ReasonFlags(decoded);
    }

  }

}
