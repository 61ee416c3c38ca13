package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Sequence;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Wraps the certificate decoder and returns the decoded sequence as Certificates instead of a
 * single Certificate.
 */
final class CertificateDecoder extends AbstractWrappedDecoder {

  public CertificateDecoder() {
    super(Certificate.TEMPLATE);
  }

  @Override
  public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
    // The cast assumes the delegate always yields a sequence for this template.
    Asn1Sequence sequence = (Asn1Sequence) delegate.decode(tag, in);
    return new Certificates(sequence);
  }

}
