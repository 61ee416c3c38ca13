package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.SequenceOfDecoder;

import java.io.InputStream;

/**
 * Decodes a SEQUENCE OF GeneralName and wraps it as GeneralNames.
 */
final class DirectoryNameDecoder extends SequenceOfDecoder
{
  public DirectoryNameDecoder()
  {
    super(GeneralName.TEMPLATE);
  }

  @Override
  public final ASN1Object decode(ASN1Tag tag, InputStream stream)
  {
    return new GeneralNames((ASN1Sequence)delegate.decode(tag, stream));
  }
}
