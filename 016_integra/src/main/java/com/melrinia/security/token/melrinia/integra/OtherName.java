/*
 * Models a pair of a type identifier and a value of any type, encoding it as a SEQUENCE of the
 * identifier followed by the value wrapped in explicit context tag [0]. The nested Codec reads the
 * same layout through a two-entry template and rebuilds an instance, unwrapping the explicit tag
 * to reach the value. encode and Codec must keep the same order and tag for a round trip to work.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OtherName extends FormatCodec {

  private final PolicyOid typeId;
  private final AnyValue value;

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  public OtherName(final PolicyOid typeId, final AnyValue value) {
    super(OtherName.class);

    debug("typeID = " + typeId + ", value = " + value);

    this.typeId = typeId;
    this.value = value;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final ASN1Sequence enc = new ASN1Sequence();
    enc.add(this.typeId);
    // Tag [0] here must match the explicit decoder in Codec's template; changing one without the
    // other breaks decoding of what encode writes.
    enc.add(Asn1Tag.valueOf(0), this.value);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("OtherName [typeId=");
    sb.append(this.typeId);
    sb.append(", value=");
    sb.append(this.value);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      this.template.add(PolicyOid.DECODER);
      this.template.add(ASN1Explicit.createDecoder(Asn1Tag.valueOf(0), AnyValue.PARSER));
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      final ASN1Sequence dec = this.parseTyped(tagging, stream);
      // Position 0 is the identifier and position 1 the explicit wrapper, whose content is the
      // inner value; the template order fixes these positions.
      return new OtherName((PolicyOid) dec.get(0), (AnyValue) ((ASN1Explicit) dec.get(1)).getContent());
    }

  }

}
