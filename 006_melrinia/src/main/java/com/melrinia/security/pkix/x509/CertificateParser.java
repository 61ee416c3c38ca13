package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1BitString;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1SequenceTemplate;
import com.melrinia.security.asn1.ASN1Tag;

import java.io.InputStream;

/**
 * Decodes a Certificate as a sequence of TBSCertificate, signature algorithm and signature bit
 * string, in that order.
 */
final class CertificateParser implements ASN1Decoder
{
  /**
   * The order of the add calls is the field order expected in the input.
   */
  private final ASN1SequenceTemplate decoderRegistry = new ASN1SequenceTemplate();

  public CertificateParser()
  {
    decoderRegistry.add(TBSCertificate.DECODER);
    decoderRegistry.add(AlgorithmIdentifier.TEMPLATE);
    decoderRegistry.add(ASN1BitString.DECODER);
  }

  @Override
  public final boolean matches(ASN1Tag tag)
  {
    return Certificate.TAG.equals(tag);
  }

  @Override
  public final ASN1Object decode(InputStream stream) throws ASN1Exception
  {
    return decode(Certificate.TAG, stream);
  }

  @Override
  public final ASN1Object decode(ASN1Tag tag, InputStream stream) throws ASN1Exception
  {
    // Index 2 is the bit string because it was registered third.
    ASN1Sequence sequence = (ASN1Sequence)decoderRegistry.decode(tag, stream);
    ASN1BitString signature = (ASN1BitString)sequence.get(2);
    // A signature with unused bits cannot be handled as whole bytes, so any nonzero count is
    // rejected.
    if (signature.getUnusedBits() != 0) {
      throw new ASN1Exception("Signature does not fall into an integral number of bytes");
    }

    TBSCertificate info = (TBSCertificate)sequence.get(0);
    AlgorithmIdentifier algorithmIdentifier = (AlgorithmIdentifier)sequence.get(1);
    return new Certificate(info, algorithmIdentifier, signature);
  }
}
