/*
 * Wraps the GeneralName decoder. The SEQUENCE that the delegate produces is cast to ASN1Sequence
 * and returned inside a GeneralNames.
 */
package com.melrinia.security.pkix.x509;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

final class DirectoryNameDecoder extends AbstractWrappedDecoder
{
  public DirectoryNameDecoder()
  {
    super(GeneralName.DECODER);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException
  {
    // A ClassCastException results if the delegate returns something other than an ASN1Sequence.
    return new GeneralNames((ASN1Sequence)delegate.decode(tag, stream));
  }
}
