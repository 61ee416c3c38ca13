package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Decodes a SEQUENCE OF GeneralName and wraps it as GeneralNames.
 */
final class DirectoryNameDecoder extends AbstractWrappedDecoder
{
  public DirectoryNameDecoder()
  {
    super(GeneralName.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream stream)
  {
    return new GeneralNames((ASN1Sequence)delegate.decode(tag, stream));
  }
}
