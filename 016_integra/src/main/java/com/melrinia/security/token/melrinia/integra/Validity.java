/*
 * Holds the start and end times of a validity period and checks a given date against them. Codec
 * reads two time values, notBefore then notAfter, from a SEQUENCE, and encode writes them back in
 * the same order. checkValidity tests the end before the start, so if notBefore were later than
 * notAfter, a date past notAfter would be reported as expired.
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
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

public class Validity extends FormatCodec {

  private final Asn1Time notBefore;
  private final Asn1Time notAfter;

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  public Validity(final Asn1Time notBefore, final Asn1Time notAfter) {
    super(Validity.class);

    debug("notBefore = " + notBefore + ", notAfter = " + notAfter);

    Asn1Checks.requireNonNull(notBefore, notAfter);
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  public final Asn1Time getNotBefore() {
    return this.notBefore;
  }

  public final Asn1Time getNotAfter() {
    return this.notAfter;
  }

  /**
   * Both bounds are inclusive because Date.after and Date.before are strict: a date equal to
   * notAfter or notBefore passes, while one millisecond after notAfter throws
   * CertificateExpiredException.
   */
  public final void checkValidity(final Date validityInterval)
      throws CertificateExpiredException, CertificateNotYetValidException {
    debug("date = " + validityInterval);

    if (validityInterval.after(this.notAfter.getDate()))
      throw new CertificateExpiredException();
    if (validityInterval.before(this.notBefore.getDate()))
      throw new CertificateNotYetValidException();
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final ASN1Sequence enc = new ASN1Sequence();
    enc.add(this.notBefore);
    enc.add(this.notAfter);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Validity [notBefore=");
    // The Date values are printed rather than the Asn1Time objects.
    sb.append(this.notBefore.getDate());
    sb.append(", notAfter=");
    sb.append(this.notAfter.getDate());
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      this.template.add(Asn1Time.PARSER);
      this.template.add(Asn1Time.PARSER);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      final ASN1Sequence dec = this.parseTyped(tagging, stream);
      return new Validity((Asn1Time) dec.get(0), (Asn1Time) dec.get(1));
    }

  }

}
