package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Algorithm identifier followed by the key bits, in that order.
 */
public class SubjectPublicKeyInfo extends FormatCodec {

  private final AlgorithmIdentifier algorithm;
  private final BitStringValue subjectPublicKey;

  @SuppressWarnings("synthetic-access")
  public static final Asn1Codec codec = new Codec();

  public SubjectPublicKeyInfo(final AlgorithmIdentifier algorithm, final BitStringValue bitString) {
    super(SubjectPublicKeyInfo.class);

    debug("algorithm = " + algorithm + ", subjectPublicKey = " + bitString);

    // No arguments are passed, so null algorithm or key values are not rejected here.
    Asn1Checks.check();
    this.algorithm = algorithm;
    this.subjectPublicKey = bitString;
  }

  public final AlgorithmIdentifier getAlgorithm() {
    return this.algorithm;
  }

  /**
   * Returns the stored instance itself; callers share it.
   */
  public final BitStringValue getSubjectPublicKey() {
    return this.subjectPublicKey;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream)
      throws IOException {
    final Asn1Encoder enc = new Asn1Encoder();
    enc.add(this.algorithm);
    enc.add(this.subjectPublicKey);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SubjectPublicKeyInfo [algorithm=");
    sb.append(this.algorithm);
    sb.append(", subjectPublicKey=");
    sb.append(this.subjectPublicKey);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      this.template.add(AlgorithmIdentifier.codec);
      this.template.add(BitStringValue.codec);
    }

    @Override
    public final Asn1Value decode(final Asn1Tag tagging, final InputStream stream)
        throws Asn1Exception, IOException {
      final Asn1Encoder dec = this.parseTyped(tagging, stream);
      return new SubjectPublicKeyInfo((AlgorithmIdentifier) dec.get(0), (BitStringValue) dec.get(1));
    }
  }

}
