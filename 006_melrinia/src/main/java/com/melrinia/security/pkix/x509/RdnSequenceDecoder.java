package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.SequenceOfDecoder;

import java.io.InputStream;

/**
 * Decodes a SEQUENCE OF RevokedCertificate and wraps it as RevokedCertificates.
 */
final class RdnSequenceDecoder extends SequenceOfDecoder
{
  public RdnSequenceDecoder()
  {
    super(RevokedCertificate.TEMPLATE);
  }

  @Override
  public final ASN1Object decode(ASN1Tag tag, InputStream stream)
  {
    return new RevokedCertificates((ASN1Sequence)this.delegate.decode(tag, stream));
  }
}
