package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

/**
 * The two time bounds of a certificate. Both must be non-null; their order is not checked.
 */
public class Validity extends FormatCodec {

  private final Asn1Time notBefore;
  private final Asn1Time notAfter;

  @SuppressWarnings("synthetic-access")
  public static final Asn1Codec codec = new Codec();

  public Validity(final Asn1Time notBefore, final Asn1Time notAfter) {
    super(Validity.class);

    debug("notBefore = " + notBefore + ", notAfter = " + notAfter);

    Asn1Checks.check(notBefore, notAfter);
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
   * Both bounds are inclusive: a date exactly equal to either bound passes.
   */
  public final void checkValidity(final Date validityInterval)
      throws CertificateExpiredException, CertificateNotYetValidException {
    debug("date = " + validityInterval);

    // Expiry is tested first, so if notBefore is later than notAfter a date past both is reported
    // as expired.
    if (validityInterval.after(this.notAfter.getTime()))
      throw new CertificateExpiredException();
    if (validityInterval.before(this.notBefore.getTime()))
      throw new CertificateNotYetValidException();
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final Asn1Encoder enc = new Asn1Encoder();
    enc.add(this.notBefore);
    enc.add(this.notAfter);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Validity [notBefore=");
    // Calls getTime on both bounds; the constructor check ensures they are not null.
    sb.append(this.notBefore.getTime());
    sb.append(", notAfter=");
    sb.append(this.notAfter.getTime());
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      this.template.add(Asn1Time.codec);
      this.template.add(Asn1Time.codec);
    }

    @Override
    public final Asn1Value decode(final Asn1Tag tagging, final InputStream stream)
        throws Asn1Exception, IOException {
      final Asn1Encoder dec = this.parseTyped(tagging, stream);
      return new Validity((Asn1Time) dec.get(0), (Asn1Time) dec.get(1));
    }

  }

}
