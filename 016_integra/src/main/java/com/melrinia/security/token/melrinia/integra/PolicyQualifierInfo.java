package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Identifier plus one qualifier value; unlike PolicyInformation, both fields are required.
 */
public class PolicyQualifierInfo extends FormatCodec {

  private final AlgorithmOid policyQualifierId;
  private final AnyValue qualifier;

  @SuppressWarnings("synthetic-access")
  public static final Asn1Codec codec = new Codec();

  public PolicyQualifierInfo(final AlgorithmOid policyQualifierId, final AnyValue qualifier) {
    super(PolicyQualifierInfo.class);

    debug("policyQualifierId=" + policyQualifierId + ", qualifier=" + qualifier);

    // Both arguments are checked, so a decoded qualifier must be present or construction fails.
    Asn1Checks.check(policyQualifierId, qualifier);
    this.policyQualifierId = policyQualifierId;
    this.qualifier = qualifier;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final Asn1Encoder enc = new Asn1Encoder();
    enc.add(this.policyQualifierId);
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

      this.template.add(AlgorithmOid.codec);
      // The qualifier slot accepts any value and is not optional, so a sequence without it will
      // not decode.
      this.template.add(AnyValue.codec);
    }

    @Override
    public final Asn1Value decode(final Asn1Tag tagging, final InputStream stream)
        throws Asn1Exception, IOException {
      final Asn1Encoder dec = this.parseTyped(tagging, stream);
      final AlgorithmOid policyQualifierId = (AlgorithmOid) dec.get(0);
      final AnyValue qualifier = (AnyValue) dec.get(1);

      return new PolicyQualifierInfo(policyQualifierId, qualifier);
    }

  }

}
