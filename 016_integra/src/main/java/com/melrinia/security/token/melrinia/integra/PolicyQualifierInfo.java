/*
 * Pairs a qualifier identifier with a qualifier value of any type, both required, and encodes them
 * as a two-element SEQUENCE with no tagging on the value. Codec decodes the same shape: its
 * template reads an identifier and then any value, and positions 0 and 1 of the result go to the
 * constructor, which rejects nulls. PolicyQualifiers uses this codec as its element decoder, so
 * each entry of that list passes through here.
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

public class PolicyQualifierInfo extends FormatCodec {

  private final PolicyOid policyQualifierId;
  private final AnyValue qualifier;

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  public PolicyQualifierInfo(final PolicyOid policyQualifierId, final AnyValue qualifier) {
    super(PolicyQualifierInfo.class);

    debug("policyQualifierId=" + policyQualifierId + ", qualifier=" + qualifier);

    // Both parts must be non-null, so encode never has a missing element to add.
    Asn1Checks.requireNonNull(policyQualifierId, qualifier);
    this.policyQualifierId = policyQualifierId;
    this.qualifier = qualifier;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final ASN1Sequence enc = new ASN1Sequence();
    enc.add(this.policyQualifierId);
    // Unlike OtherName, the value is added without a context tag, matching AnyValue.PARSER placed
    // untagged in the template.
    enc.add(this.qualifier);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PolicyQualifierInfo [policyQualifierId=");
    sb.append(this.policyQualifierId);
    sb.append(", qualifier=");
    sb.append(this.qualifier);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      this.template.add(PolicyOid.DECODER);
      this.template.add(AnyValue.PARSER);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      final ASN1Sequence dec = this.parseTyped(tagging, stream);
      final PolicyOid policyQualifierId = (PolicyOid) dec.get(0);
      final AnyValue qualifier = (AnyValue) dec.get(1);

      return new PolicyQualifierInfo(policyQualifierId, qualifier);
    }

  }

}
