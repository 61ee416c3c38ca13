/*
 * Decodes a DER/BER certificate SEQUENCE into a Certificate. The constructor fills a tag-keyed
 * registry with decoders for the to-be-signed part, the algorithm identifier and the bit string.
 * decode reads the whole sequence through that registry, rejects a signature whose bit length is
 * not a whole number of bytes, and then builds the Certificate from the three elements.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.Asn1Tag;

import java.io.InputStream;

final class CertificateParser implements Decoder2
{
  private final TagTypeMap decoderRegistry = new TagTypeMap();

  public CertificateParser()
  {
    decoderRegistry.add(TBSCertificate.DECODER);
    decoderRegistry.add(AlgorithmIdentifier.TEMPLATE);
    decoderRegistry.add(BitString.DECODER);
  }

  @Override
  public final boolean matchesTag(Asn1Tag tag)
  {
    return Certificate.TAG.equals(tag);
  }

  @Override
  public final TaggedEncodable decode(InputStream stream) throws DecodingException
  {
    // Without an explicit tag, the certificate's own universal tag is used.
    return decode(Certificate.TAG, stream);
  }

  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException
  {
    ASN1Sequence sequence = (ASN1Sequence)decoderRegistry.decode(tag, stream);
    // Element 2 is the signature. A bit string with, for example, 3 unused pad bits fails here
    // with DecodingException before any Certificate is built.
    BitString signature = (BitString)sequence.get(2);
    if (signature.getPadBits() != 0) {
      throw new DecodingException("Signature does not fall into an integral number of bytes");
    }

    TBSCertificate info = (TBSCertificate)sequence.get(0);
    AlgorithmIdentifier algorithmIdentifier = (AlgorithmIdentifier)sequence.get(1);
    return new Certificate(info, algorithmIdentifier, signature);
  }
}
