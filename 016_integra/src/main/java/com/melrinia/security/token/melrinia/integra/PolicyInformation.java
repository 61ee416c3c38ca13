/*
 * Holds a required policy identifier and optional qualifiers, encoding them as a SEQUENCE in which
 * the qualifiers follow the identifier only when present. Decoding runs through Codec, whose
 * template lists the identifier decoder and then an optional qualifiers codec. Positions 0 and 1
 * of the decoded sequence feed the constructor and then setPolicyQualifiers, in that order. The
 * qualifiers stay mutable after construction and can be replaced or cleared with null at any time.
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

public class PolicyInformation extends FormatCodec {

  private PolicyOid policyIdentifier;
  private PolicyQualifiers policyQualifiers;

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  public PolicyInformation(final PolicyOid policyIdentifier) {
    super(PolicyInformation.class);

    debug("policyIdentifier=" + policyIdentifier);

    // A null identifier is rejected here, and the field has no setter, so encode can rely on it as
    // the first element.
    Asn1Checks.requireNonNull(policyIdentifier);
    this.policyIdentifier = policyIdentifier;
  }

  public final void setPolicyQualifiers(final PolicyQualifiers policyQualifiers) {
    this.policyQualifiers = policyQualifiers;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final ASN1Sequence enc = new ASN1Sequence();
    enc.add(this.policyIdentifier);
    // The qualifiers may be null when never set or absent from decoded input, hence the optional
    // add matching the optional template entry.
    enc.addOptional(this.policyQualifiers);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PolicyInformation [policyIdentifier=");
    sb.append(this.policyIdentifier);
    sb.append(", policyQualifiers=");
    sb.append(this.policyQualifiers);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      this.template.add(PolicyOid.DECODER);
      this.template.addOptional(PolicyQualifiers.codec);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      final ASN1Sequence dec = this.parseTyped(tagging, stream);
      final PolicyOid policyIdentifier = (PolicyOid) dec.get(0);
      // Null when the optional qualifiers were absent from the input; setPolicyQualifiers stores
      // that as is.
      final PolicyQualifiers qualifiers = (PolicyQualifiers) dec.get(1);

      final PolicyInformation res = new PolicyInformation(policyIdentifier);
      res.setPolicyQualifiers(qualifiers);
      return res;
    }

  }

}
