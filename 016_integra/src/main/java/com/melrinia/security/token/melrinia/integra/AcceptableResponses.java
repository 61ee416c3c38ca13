/*
 * Wraps an extension whose value is a SEQUENCE of object identifiers, decoding it once in the
 * constructor into the types field, which alone then drives equality, hashing and the text form.
 * The superclass receives the extension, this class and the fixed identifier, and then the value
 * bytes are parsed with a shared sequence parser.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

public class AcceptableResponses extends Asn1Extension {

  public static final PolicyOid policyOid = new PolicyOid("1.3.6.1.5.5.7.48.1.4");
  /**
   * Shared by all instances; it builds a SEQUENCE parser whose elements are each read by
   * PolicyOid.DECODER.
   */
  private static final Decoder2 typesCodec = ASN1Sequence.newParser(PolicyOid.DECODER);
  private final ASN1Sequence types;

  public AcceptableResponses(final Extension ext) throws DecodingException {
    super(ext, AcceptableResponses.class, policyOid);
    // A malformed value throws DecodingException from the constructor, so no partial instance is
    // created.
    this.types = ASN1Sequence.decode(typesCodec, ext.getValueBytes());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.types == null) ? 0 : this.types.hashCode());
    return result;
  }

  /**
   * Equality compares only the decoded types and needs the same runtime class, so an instance of a
   * subclass never equals an instance of this class.
   */
  @Override
  public boolean equals(final Object o1) {
    if (this == o1)
      return true;
    if (o1 == null)
      return false;
    if (this.getClass() != o1.getClass())
      return false;
    final AcceptableResponses other = (AcceptableResponses) o1;
    if (this.types == null) {
      if (other.types != null)
        return false;
    } else if (!this.types.equals(other.types))
      return false;
    return true;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("AcceptableResponses [types=");
    sb.append(this.types);
    sb.append("]");
    return sb.toString();
  }

}
