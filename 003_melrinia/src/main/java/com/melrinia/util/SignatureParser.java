package com.melrinia.util;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * A decoder for a certification request: the request info, the signature
 * algorithm and the signature bit string.
 */
final class SignatureParser extends BaseDecoder
{
  public SignatureParser()
  {
    // info
    schema.add(CertificationRequestInfo.DECODER);
    // algorithm identifier
    schema.add(AlgorithmIdentifier.TEMPLATE);
    // signature
    schema.add(BitString.DECODER);
  }

  /**
   * The elements come in schema order: 0 info, 1 algorithm, 2 signature.
   */
  public final TaggedEncodable decode(Asn1Tag tag, InputStream src)
    throws DecodingException
  {
    // parse elements
    ASN1Sequence content = parseElements(tag, src);
    // get the signature value
    BitString signature = (BitString)content.getElement(2);
    // ensure it falls into integral number of bytes
    if (signature.getPadBits() != 0)
      throw new DecodingException("Signature does not fall into an integral number of bytes");
    // the request info
    CertificationRequestInfo info = (CertificationRequestInfo)content.getElement(0);
    // the signature algorithm
    AlgorithmIdentifier sigAlg = (AlgorithmIdentifier)content.getElement(1);

    // create and return the object
    return new CertificationRequest(info, sigAlg, signature);
  }
}
