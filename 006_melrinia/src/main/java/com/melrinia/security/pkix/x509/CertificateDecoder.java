/*
 * Decodes a value with the Certificate template and wraps the resulting sequence in a Certificates
 * object. The delegate does the parsing, and this class only casts and adapts its result.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

final class CertificateDecoder extends AbstractWrappedDecoder {

  public CertificateDecoder() {
    super(Certificate.TEMPLATE);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
    ASN1Sequence sequence = (ASN1Sequence) delegate.decode(tag, in);
    return new Certificates(sequence);
  }

}
