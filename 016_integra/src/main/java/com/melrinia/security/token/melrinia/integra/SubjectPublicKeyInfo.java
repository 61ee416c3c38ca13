/*
 * Pairs an algorithm identifier with the public key bits and encodes them as a two-element
 * SEQUENCE, algorithm first. Codec reads that layout through a template of the algorithm parser
 * followed by the bit string parser, then passes positions 0 and 1 straight to the constructor.
 * TBSCertificate uses this codec as the seventh entry of its template and returns the result from
 * a getter. Both fields are final, so an instance does not change after construction.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SubjectPublicKeyInfo extends FormatCodec {

  private final AlgorithmIdentifier algorithm;
  private final BitStringValue subjectPublicKey;

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  public SubjectPublicKeyInfo(final AlgorithmIdentifier algorithm, final BitStringValue bitString) {
    super(SubjectPublicKeyInfo.class);

    debug("algorithm = " + algorithm + ", subjectPublicKey = " + bitString);

    Asn1Checks.requireNonNull();
    this.algorithm = algorithm;
    this.subjectPublicKey = bitString;
  }

  public final AlgorithmIdentifier getAlgorithm() {
    return this.algorithm;
  }

  public final BitStringValue getSubjectPublicKey() {
    return this.subjectPublicKey;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream)
      throws IOException {
    final ASN1Sequence enc = new ASN1Sequence();
    // Order matters: the decoder reads the algorithm from position 0 and the key bits from
    // position 1.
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

      this.template.add(AlgorithmIdentifier.PARSER);
      this.template.add(BitStringValue.parser);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      final ASN1Sequence dec = this.parseTyped(tagging, stream);
      // The casts follow template order; a different element type at either position fails with
      // ClassCastException.
      return new SubjectPublicKeyInfo((AlgorithmIdentifier) dec.get(0), (BitStringValue) dec.get(1));
    }
  }

}
